package com.valtaria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.AgreementPage;
import com.valtaria.emdr.EMDRGuide;
import com.valtaria.emdr.LinkRecord;
import com.valtaria.emdr.QuestionPage;
import com.valtaria.emdr.QuestionPage_Gradient;
import com.valtaria.emdr.RecordPage;
import com.valtaria.emdr.StablePage;
import com.valtaria.musicPlayer.manager.PlayManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Jobs 15 to 18: the EMDR start, the safety questions, the agreement and the spoken records. */
@RunWith(RobolectricTestRunner.class)
public class EmdrStartTest {
    Application app;
    AudioManager audio;

    @Before
    public void setUp() {
        JobSupport.server();
        JobSupport.playableMedia();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        audio.setWiredHeadsetOn(true);
    }

    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger's tap, which (unlike performClick) a view that is not clickable ignores. */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the guide as JS does and waits until its title has been told. */
    EMDRGuide guide() {
        EMDRGuide guide = JobSupport.open(new Intent(app, EMDRGuide.class).putExtra("params", "15"));
        JobSupport.waitFor("the guide's title", () -> text(guide, R.id.titleText).startsWith("欢迎"));
        idleFor(3500);
        return guide;
    }

    /** Listens to the guide audio, continues, and returns the screen that the new record opens. */
    Intent newRecord(EMDRGuide guide) {
        guide.findViewById(R.id.controlImage).performClick();
        idleFor(3500);
        View next = guide.findViewById(R.id.continueButton);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        Intent[] started = new Intent[1];
        JobSupport.waitFor("the record", () -> (started[0] = shadowOf(guide).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the screen's tasks one by one until the player plays (idling would run the turning disc on). */
    static void runUntilPlaying(PlayManager player) {
        for (int i = 0; i < 100 && !player.isPlaying(); i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertTrue(player.isPlaying());
    }

    /** A tap pauses the track after 1 s of play; the next tap goes on from there, not from 0. */
    static void assertATapPausesAndTheNextResumes(PlayManager player, View control) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        control.performClick();
        assertFalse(player.isPlaying());
        control.performClick();
        runUntilPlaying(player);
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(player, "mMediaPlayer").getCurrentPosition() >= 1000);
    }

    static Activity answerYes(Activity question) {
        JobSupport.waitFor("a question", () -> text(question, R.id.question).length() > 0);
        question.findViewById(R.id.positiveButton).performClick();
        return JobSupport.next(question);
    }

    /** Holds the record button for 1.3 s of speech and waits for the upload. */
    static void speak(Activity page) {
        View button = page.findViewById(R.id.recordButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        try {
            Thread.sleep(1300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idleFor(1300);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        View next = page.findViewById(R.id.nextStep);
        JobSupport.waitFor("the upload", () -> next.getVisibility() == View.VISIBLE);
    }

    /** From a new record, opened by name on the gradient page, to the question answered by speaking. */
    LinkRecord linkRecord() {
        Intent first = newRecord(guide());
        Activity page = JobSupport.open(new Intent(first).setClass(app, QuestionPage_Gradient.class));
        page = answerYes(answerYes(page));
        assertEquals(LinkRecord.class, page.getClass());
        return (LinkRecord) page;
    }

    /** The safety questions from a new record, opened by name on the gradient page, to the agreement. */
    AgreementPage agreement() {
        Activity page = linkRecord();
        speak(page);
        page.findViewById(R.id.nextStep).performClick();
        page = answerYes(JobSupport.next(page));
        assertEquals(StablePage.class, page.getClass());
        idleFor(3500);
        page.findViewById(R.id.continueButton).performClick();
        return (AgreementPage) answerYes(answerYes(JobSupport.next(page)));
    }

    @Test
    public void guideAsksForTheHeadsetPlaysAndCreatesARecordThatOpensTheFirstQuestion() {
        EMDRGuide guide = guide();
        audio.setWiredHeadsetOn(false);
        guide.findViewById(R.id.controlImage).performClick();
        assertEquals("请先插入耳机", ShadowToast.getTextOfLatestToast());
        audio.setWiredHeadsetOn(true);
        Activity question = JobSupport.open(newRecord(guide));
        assertEquals(QuestionPage.class, question.getClass());
        JobSupport.waitFor("the first question", () -> text(question, R.id.question).startsWith("此刻"));
        assertTrue(guide.isFinishing());
    }

    /** The cached track's path is musicFilePath + its name; taps while it plays must not reload it. */
    @Test
    public void tapsOnTheCachedGuideTrackPauseAndResumeIt() {
        EMDRGuide first = guide();
        first.findViewById(R.id.controlImage).performClick();
        String name = Base64.encodeToString(WebConstant.EMDR_GUIDE_MUSIC_URL.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        JobSupport.waitFor("the cached guide", () -> new DataBaseUtil().queryMusic(app, name));
        EMDRGuide again = guide();
        PlayManager player = PlayManager.getInstance(again);
        again.findViewById(R.id.controlImage).performClick();
        runUntilPlaying(player);
        int[] loaded = {0};
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> loaded[0]++);
        assertATapPausesAndTheNextResumes(player, again.findViewById(R.id.controlImage));
        assertEquals(0, loaded[0]);
    }

    @Test
    public void safetyQuestionsReachTheAgreementThroughASpokenAnswerAndARelaxation() {
        AgreementPage agreement = agreement();
        assertEquals("在开始之前，请仔细阅读下面的练习协议。", text(agreement, R.id.titleTextView));
    }

    /** A take pressed again at once after one too short gets its own 30 s; the first take's timer ends nothing. */
    @Test
    public void aRetakeRightAfterATooShortTakeIsNotCutShort() {
        LinkRecord link = linkRecord();
        View button = link.findViewById(R.id.recordButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idleFor(600);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idleFor(29600);
        assertEquals("松开结束，上滑取消", text(link, R.id.showText));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Without title audio a tap plays the spoken answer back: a blank question opened as the
     * gradient page opens it (no titleAudioUrl), and a step whose title the server refused.
     */
    @Test
    public void spokenAnswerPlaysBackWhenNoTitleAudioCame() {
        Intent intent = new Intent(linkRecord().getIntent());
        intent.removeExtra("titleAudioUrl");
        LinkRecord link = JobSupport.open(intent);
        speak(link);
        link.findViewById(R.id.playAudio).performClick();
        runUntilPlaying(PlayManager.getInstance(link));
        RecordPage record = JobSupport.open(new Intent(app, RecordPage.class)
                .putExtra("emdrRecordId", "no such record").putExtra("filedValue", "targetEvent"));
        speak(record);
        PlayManager.getInstance(record).stop(); // the answer before may still be playing
        record.findViewById(R.id.audioLayout).performClick();
        runUntilPlaying(PlayManager.getInstance(record));
    }

    /** A rotation destroys the agreement without its exit: the shared player lets go of it. */
    @Test
    public void agreementDestroyedWithoutItsExitLeavesTheSharedPlayer() {
        ActivityController<AgreementPage> page = Robolectric.buildActivity(AgreementPage.class,
                new Intent(app, AgreementPage.class)).setup();
        AgreementPage old = page.get();
        page.recreate();
        List<?> callbacks = ReflectionHelpers.getField(PlayManager.getInstance(app), "mCallbacks");
        assertFalse(callbacks.contains(old));
        assertTrue(callbacks.contains(page.get()));
    }

    @Test
    public void agreementShowsTheProtocolAndRefusesAnUntickedBox() {
        AgreementPage agreement = agreement();
        JobSupport.waitFor("the protocol", () -> !"".equals(ReflectionHelpers.getField(agreement, "agreement")));
        agreement.findViewById(R.id.showAgreement).performClick();
        Dialog protocol = ShadowDialog.getLatestDialog();
        // the protocol dialog fills the screen, as its style's name says
        shadowOf(getMainLooper()).idle();
        View window = protocol.getWindow().getDecorView();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, window.getWidth());
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, window.getHeight());
        assertTrue(((TextView) protocol.findViewById(R.id.agreementText)).getText().toString().startsWith("练习协议"));
        protocol.dismiss();
        agreement.findViewById(R.id.checkBox).performClick();
        tap(agreement.findViewById(R.id.confirmButton));
        assertEquals(protocol, ShadowDialog.getLatestDialog());
        agreement.findViewById(R.id.checkBox).performClick();
        tap(agreement.findViewById(R.id.confirmButton));
        ShadowDialog.getLatestDialog().findViewById(R.id.continueButton).performClick();
        Intent record = shadowOf(agreement).getNextStartedActivity();
        assertEquals(RecordPage.class.getName(), record.getComponent().getClassName());
        assertEquals("targetEvent", record.getStringExtra("filedValue"));
    }

    @Test
    public void spokenRecordIsUploadedPlayedBackSavedAndOpensTheNextField() {
        AgreementPage agreement = agreement();
        agreement.findViewById(R.id.confirmButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.continueButton).performClick();
        RecordPage record = JobSupport.next(agreement);
        JobSupport.waitFor("the step's title", () -> text(record, R.id.titleText).startsWith("你今天想解决"));
        speak(record);
        PlayManager player = PlayManager.getInstance(record);
        record.findViewById(R.id.playAudio).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertATapPausesAndTheNextResumes(player, record.findViewById(R.id.playAudio));
        record.findViewById(R.id.nextStep).performClick();
        Activity memory = JobSupport.next(record);
        assertEquals("memory", memory.getIntent().getStringExtra("filedValue"));
        assertTrue(text(memory, R.id.titleText).startsWith("当你想到刚才描述的那件事时"));
    }
}
