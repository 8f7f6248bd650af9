/*
 * Robolectric tests of the middle of the EMDR flow: choosing cognitions, rating levels,
 * desensitization rounds and the abnormal branch. They run against the server address prepare
 * returns, and EmdrClosingTest reuses their static helpers. Records and step prompts are made by
 * posting forms straight to WebConstant.SERVER_URL, so each screen can be opened with the extras
 * its predecessor would give. Playback advances by idling the main looper, speech is a timed touch
 * on the record button, and a failure comes from a media info provider that errs once. heard and
 * playing read private fields of the shared PlayManager by reflection to see what screens left
 * behind.
 */
package com.valtaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtaria.constant.WebConstant;
import com.valtaria.emdr.AbNormalQuestion;
import com.valtaria.emdr.AbNormalReason;
import com.valtaria.emdr.CognitionPage;
import com.valtaria.emdr.ConfirmGoodCognition;
import com.valtaria.emdr.FeelRecord;
import com.valtaria.emdr.LevelPickerActivity;
import com.valtaria.emdr.RecordPage;
import com.valtaria.emdr.StimulatePage;
import com.valtaria.emdr.UpdateWorryLevel;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AudioUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Jobs 19, 20 and 23: cognitions and levels, desensitization rounds, the abnormal branch. */
@RunWith(RobolectricTestRunner.class)
public class EmdrRoundsTest {

    /**
     * Base address; the round and question tracks are built on it.
     */
    String server;

    @Before
    public void start() {
        server = prepare();
    }

    /** The stand-in, playable media and the microphone granted, as the EMDR screens need them. */
    static String prepare() {
        // Media must be playable before any screen starts audio; RECORD_AUDIO is granted because
        // the feeling and reason pages record speech.
        JobSupport.playableMedia();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return JobSupport.server();
    }

    @Test
    public void chosenCognitionsAndLevelReachTheNextRecording() throws Exception {
        // The cognition pages come before any disturbance rating, so no level is saved.
        String id = record(null);
        CognitionPage bad = JobSupport.open(titled(CognitionPage.class, id, "badCognition")
                .putExtra("filedValue", "badCognition").putExtra("firstQuestion", true));
        // choose waits for the server's labels, taps the matching one, and the page then starts
        // the next cognition page.
        CognitionPage good = JobSupport.next(choose(bad, "我不够好"));
        LevelPickerActivity level = JobSupport.next(choose(good, "我是有价值的"));
        // The level page's title carries the positive cognition chosen just before.
        assertTrue(((TextView) level.findViewById(R.id.titleText)).getText().toString().contains("我是有价值的"));
        ((NumberPicker) level.findViewById(R.id.numberPicker)).setValue(4);
        level.findViewById(R.id.continueButton).performClick();
        // The emotion record page gets the negative cognition from two pages back in its prompt.
        Intent emotion = started(level);
        assertEquals(RecordPage.class.getName(), emotion.getComponent().getClassName());
        assertEquals("emotion", emotion.getStringExtra("filedValue"));
        assertTrue(emotion.getStringExtra("titleStr").contains("我不够好"));
    }

    @Test
    public void aRoundRatedLowEndsInTheInstallation() throws Exception {
        String id = record("06");
        StimulatePage stimulate = JobSupport.open(titled(StimulatePage.class, id, "desenListen")
                .putExtra("isFirst", true).putExtra("mediaUrl", server + "/media/bilateral.mp3"));
        // Two tracks play to their ends before the round moves on to the feeling record.
        listen(stimulate);
        listen(stimulate);
        FeelRecord feel = JobSupport.next(stimulate);
        speak(feel);
        // The audio layout shows once the spoken feeling is uploaded; waiting keeps the next tap
        // from running ahead of the upload.
        JobSupport.waitFor("the feeling uploaded", () -> feel.findViewById(R.id.audioLayout).isShown());
        // textButton3 is tapped on both feeling pages to go on to the next page.
        feel.findViewById(R.id.textButton3).performClick();
        FeelRecord node = JobSupport.next(feel);
        node.findViewById(R.id.textButton3).performClick();
        UpdateWorryLevel rate = JobSupport.next(node);
        ((NumberPicker) rate.findViewById(R.id.numberPicker)).setValue(1);
        rate.findViewById(R.id.continueButton).performClick();
        // Rating 1 after the round leads to confirming the positive cognition, so the rounds end.
        assertEquals(ConfirmGoodCognition.class.getName(), started(rate).getComponent().getClassName());
    }

    @Test
    public void reloadAfterAPlaybackErrorPlaysTheGuideAgain() throws Exception {
        String id = record("06");
        Intent intent = titled(StimulatePage.class, id, "desenListen").putExtra("isFirst", true)
                .putExtra("mediaUrl", server + "/media/bilateral.mp3");
        String guide = intent.getStringExtra("titleAudioUrl");
        // failOnce matches on the guide's URL, so only the guide's first play breaks off.
        failOnce(guide);
        StimulatePage stimulate = JobSupport.open(intent);
        // This listen runs into the error at 1 s, which brings up the network error dialog.
        listen(stimulate);
        reload();
        JobSupport.waitFor("audio playing", () -> PlayManager.getInstance(stimulate).isPlaying());
        assertEquals(guide, playing(stimulate));
    }

    @Test
    public void aRoundDestroyedByTheSystemLeavesTheSharedPlayer() throws Exception {
        String id = record("06");
        // Built through the controller rather than JobSupport.open so the test can take the screen
        // through destroy itself.
        ActivityController<StimulatePage> round = Robolectric.buildActivity(StimulatePage.class,
                titled(StimulatePage.class, id, "desenListen").putExtra("mediaUrl", server + "/media/bilateral.mp3"))
                .setup();
        round.pause().stop().destroy();
        assertFalse(heard(round.get()));
    }

    @Test
    public void aDisturbanceThatRisesOrDoesNotFallLeavesTheRounds() throws Exception {
        String id = record("06");
        // The three ratings run in order on one record, so each outcome depends on those before
        // it. A 7 over the saved 06 leaves the rounds at once for an abnormal record page.
        Intent rose = rate(id, 7);
        assertEquals(RecordPage.class.getName(), rose.getComponent().getClassName());
        assertEquals("worryLevel", rose.getStringExtra("abNormalType"));
        // The first 6 still starts another round.
        assertEquals(StimulatePage.class.getName(), rate(id, 6).getComponent().getClassName());
        // A second 6 in a row leads to the abnormal question for worryLevel.
        Intent stuck = rate(id, 6);
        assertEquals(AbNormalQuestion.class.getName(), stuck.getComponent().getClassName());
        assertEquals("worryLevel", stuck.getStringExtra("filedValue"));
    }

    @Test
    public void aSpokenReasonIsUploadedAndSaved() throws Exception {
        String id = record("06");
        AbNormalQuestion question = JobSupport.open(new Intent(RuntimeEnvironment.getApplication(),
                AbNormalQuestion.class).putExtra("emdrRecordId", id).putExtra("filedValue", "worryLevel")
                .putExtra("mediaUrl", server + "/media/installation.mp3"));
        // The positive answer asks for the reason.
        question.findViewById(R.id.positiveButton).performClick();
        AbNormalReason reason = JobSupport.next(question);
        // Each page left must drop its player and recorder callbacks.
        assertFalse(heard(question));
        // The spoken reason is uploaded and saved, then a second question page opens whose field
        // is worryReason.
        speak(reason);
        AbNormalQuestion believe = JobSupport.next(reason);
        assertFalse(heard(reason));
        assertEquals("worryReason", believe.getIntent().getStringExtra("filedValue"));
        believe.findViewById(R.id.positiveButton).performClick();
        assertEquals(ConfirmGoodCognition.class.getName(), started(believe).getComponent().getClassName());
        assertFalse(heard(believe));
    }

    /** A new record as EMDRGuide makes it, with the disturbance saved as LevelPickerActivity does. */
    static String record(String worryLevel) throws Exception {
        // The reply's data object holds the new record id.
        String id = post("/emdr/add", "patientid=7").get("emdrRecordId").getAsString();
        // null skips the level for flows that begin before any disturbance is rated.
        if (worryLevel != null) {
            post("/updateEMDRRecord", "col=worryLevel&value=" + worryLevel + "&emdrRecordId=" + id);
        }
        return id;
    }

    /**
     * The form is sent without URL encoding, so values must not contain & or =; Chinese text goes
     * as raw UTF-8 bytes. Only the reply's data object is returned, null if it is absent, and an
     * error status makes getInputStream throw.
     */
    static JsonObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WebConstant.SERVER_URL + path).openConnection();
        // With output enabled, HttpURLConnection sends the request as a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** The intent with the step's prompt, as the screen before puts it from the server's reply. */
    static Intent titled(Class<?> page, String id, String titleType) throws Exception {
        // Asks the server for the step's prompt audio and text, as the preceding screen would.
        JsonObject title = post("/emdr/title/str", "titleType=" + titleType + "&emdrRecordId=" + id);
        return new Intent(RuntimeEnvironment.getApplication(), page).putExtra("emdrRecordId", id)
                .putExtra("titleAudioUrl", title.get("titleAudioUrl").getAsString())
                .putExtra("titleStr", title.get("titleStr").getAsString());
    }

    /**
     * Opens a fresh rating page on each call, with COGNITION as the desensitization type, and
     * returns the intent it starts.
     */
    static Intent rate(String id, int level) throws Exception {
        UpdateWorryLevel page = JobSupport.open(titled(UpdateWorryLevel.class, id, "worryLevel")
                .putExtra("desensitizationType", "COGNITION"));
        ((NumberPicker) page.findViewById(R.id.numberPicker)).setValue(level);
        page.findViewById(R.id.continueButton).performClick();
        return started(page);
    }

    static Activity choose(Activity page, String label) {
        View[] found = new View[1];
        // Labels arrive from the server after the page opens, hence the wait; the array carries
        // the found view out of the lambda.
        JobSupport.waitFor("the label " + label, () -> (found[0] = find(page.getWindow().getDecorView(), label)) != null);
        found[0].performClick();
        return page;
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; the first match in child
     * order wins, and null means none.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // For a view that is not a group the loop condition fails at once, so leaves end the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Plays the current track to its end. */
    static void listen(Activity page) {
        JobSupport.waitFor("audio playing", () -> PlayManager.getInstance(page).isPlaying());
        // Three seconds covers a 3000 ms track as failOnce's provider reports it; with an error
        // scheduled at 1 s, the track breaks off first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Holds the record button for 1.3 s of speech. */
    static void speak(Activity page) throws InterruptedException {
        View button = page.findViewById(R.id.recordButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The sleep is real time, not looper time, so the recording lasts 1.3 s by the clock
        // between down and up.
        Thread.sleep(1300);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The track's first play breaks off after 1 s, as on a dropped connection; all else plays 3 s. */
    static void failOnce(String url) {
        // The flag belongs to this call; a later failOnce replaces the provider and so arms a
        // fresh failure.
        boolean[] failed = new boolean[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // Only a data source made from exactly this URL string fails, and only the first time
            // it is asked for.
            if (!failed[0] && source.equals(DataSource.toDataSource(url))) {
                failed[0] = true;
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
    }

    /** Taps reload in the network error dialog. */
    static void reload() {
        Dialog[] error = new Dialog[1];
        // The dialog is recognised by its positive text 重新加载; the tap then goes to continueButton
        // inside it.
        JobSupport.waitFor("the network error dialog", () -> (error[0] = ShadowDialog.getLatestDialog()) != null
                && error[0].isShowing()
                && "重新加载".contentEquals(((TextView) error[0].findViewById(R.id.positiveText)).getText()));
        error[0].findViewById(R.id.continueButton).performClick();
    }

    /** The track the shared player holds. */
    static String playing(Activity page) {
        // Reads PlayManager's private mSong field, so renaming that field breaks this helper.
        return ReflectionHelpers.<Song>getField(PlayManager.getInstance(page), "mSong").getPath();
    }

    /** Whether the shared player or recorder still calls the screen back. */
    static boolean heard(Activity page) {
        PlayManager player = PlayManager.getInstance(page);
        // True if the page is still in the player's callbacks, its progress callbacks, or those of
        // the recorder that AudioUtil.getInstance returns for these names.
        return ReflectionHelpers.<List<?>>getField(player, "mCallbacks").contains(page)
                || ReflectionHelpers.<List<?>>getField(player, "mProgressCallbacks").contains(page)
                || ReflectionHelpers.<List<?>>getField(AudioUtil.getInstance("testRecord", "testRecord"), "mCallbacks")
                .contains(page);
    }

    static Intent started(Activity from) {
        Intent[] started = new Intent[1];
        JobSupport.waitFor("a screen started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
