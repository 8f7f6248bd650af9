/*
 * Drives the later EMDR screens under Robolectric against the server address that
 * EmdrRoundsTest.prepare returns, and reuses that class's helpers for posting forms, listening,
 * speaking and reloading. Each test first builds a record with its positive cognition saved. It
 * then either opens one screen with the extras the screen before it would pass, or walks on from
 * screen to screen through the activity JobSupport.next returns. rate, speakAndGoOn and text are
 * small steps the tests share. The last two tests check a retry after a playback error and that
 * destroyed screens leave the shared player.
 */
package com.valtaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valtaria.emdr.BodyScan;
import com.valtaria.emdr.BodyScanQuestion;
import com.valtaria.emdr.ConfirmGoodCognition;
import com.valtaria.emdr.ConfirmGoodCognitionLevel;
import com.valtaria.emdr.FinishPage;
import com.valtaria.emdr.ImplantationPage;
import com.valtaria.emdr.RecordPage;
import com.valtaria.emdr.UpdateGoodCognitionLevel;
import com.valtaria.musicPlayer.manager.PlayManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Jobs 21, 22 and 24: installation, body scan and closing (helpers of EmdrRoundsTest reused). */
@RunWith(RobolectricTestRunner.class)
public class EmdrClosingTest {

    /**
     * Base address of the server; the media URLs asserted and passed below are built on it.
     */
    String server;

    @Before
    public void start() {
        // Besides returning the address, this makes media playable and grants RECORD_AUDIO, which
        // the record pages need.
        server = EmdrRoundsTest.prepare();
    }

    @Test
    public void installationRatedUpToTheTopEndsInTheBodyScan() throws Exception {
        String id = record();
        ConfirmGoodCognition confirm = JobSupport.open(new Intent(RuntimeEnvironment.getApplication(),
                ConfirmGoodCognition.class).putExtra("emdrRecordId", id));
        // The question is filled in from the server, so the test waits until the saved cognition
        // appears instead of reading the text at once.
        JobSupport.waitFor("the cognition asked", () -> text(confirm, R.id.question).contains("我是有价值的"));
        // The negative answer leads to a page with a number picker; rate sets it to 4 and
        // continues to the installation page.
        confirm.findViewById(R.id.negativeButton).performClick();
        ImplantationPage implantation = JobSupport.next(rate(JobSupport.next(confirm), 4));
        // Each listen plays one track to its end; the page plays two before it starts the next
        // screen.
        EmdrRoundsTest.listen(implantation);
        EmdrRoundsTest.listen(implantation);
        UpdateGoodCognitionLevel again = JobSupport.next(implantation);
        // Picker value 6 is the rating the test name calls the top; it ends installation and opens
        // the body scan with the track the server named.
        BodyScan scan = JobSupport.next(rate(again, 6));
        assertEquals(server + "/media/body-scan.mp3", scan.getIntent().getStringExtra("mediaUrl"));
    }

    @Test
    public void clearBodyScanReachesTheClosingRecord() throws Exception {
        String id = record();
        // Posting the top answer, 07, directly gives the body scan's media and the next prompt
        // without walking the screens before it.
        JsonObject top = EmdrRoundsTest.post("/implantation", "answer=07&emdrRecordId=" + id);
        JsonObject next = top.getAsJsonObject("nextEMDRResult");
        // The extras are those the installation page passes on: record id, scan track, and the
        // prompt's audio and text.
        BodyScan scan = JobSupport.open(new Intent(RuntimeEnvironment.getApplication(), BodyScan.class)
                .putExtra("emdrRecordId", id).putExtra("mediaUrl", top.get("mediaUrl").getAsString())
                .putExtra("titleAudioUrl", next.get("titleAudioUrl").getAsString())
                .putExtra("titleStr", next.get("titleStr").getAsString()));
        EmdrRoundsTest.listen(scan);
        EmdrRoundsTest.listen(scan);
        BodyScanQuestion question = JobSupport.next(scan);
        // The negative answer, a clear scan in the test's terms, leads through one more
        // installation page to the closing record page.
        question.findViewById(R.id.negativeButton).performClick();
        ImplantationPage implantation = JobSupport.next(question);
        EmdrRoundsTest.listen(implantation);
        EmdrRoundsTest.listen(implantation);
        RecordPage endFeel = JobSupport.next(implantation);
        // filedValue is spelled as the screens read it; endFeel with isAbNormal false is the
        // normal closing.
        assertEquals("endFeel", endFeel.getIntent().getStringExtra("filedValue"));
        assertFalse(endFeel.getIntent().getBooleanExtra("isAbNormal", true));
    }

    @Test
    public void finishPageAsksForItsTextWithTheRecordsIdAndType() throws Exception {
        String id = record();
        RecordPage endFeel = JobSupport.open(new Intent(RuntimeEnvironment.getApplication(), RecordPage.class)
                .putExtra("emdrRecordId", id).putExtra("filedValue", "endFeel").putExtra("isAbNormal", false));
        // Two record pages in a row, each spoken into and continued, lead to the finish page.
        FinishPage finish = JobSupport.next(speakAndGoOn(JobSupport.next(speakAndGoOn(endFeel))));
        // The closing text arrives from the server, so the test waits for its opening words.
        JobSupport.waitFor("the closing text", () -> text(finish, R.id.resultText).startsWith("今天的练习结束了"));
        // The stand-in echoes the record it answered for; the page logs the reply.
        assertTrue(ShadowLog.getLogsForTag("FINISH_PAGE").stream()
                .anyMatch(log -> log.msg.contains("\"emdrRecordId\":\"" + id + "\"")));
        // back leaves the page with its closing audio
        JobSupport.waitFor("the closing audio", () -> PlayManager.getInstance(finish).isPlaying());
        // Back must stop the closing audio; the check reads the same shared player instance the
        // page used.
        finish.onBackPressed();
        assertFalse(PlayManager.getInstance(finish).isPlaying());
    }

    @Test
    public void abnormalEndOffersRelaxationAndClosesWithTheTypesText() throws Exception {
        String id = record();
        // abNormalType LIFE selects the daily-life wording that is checked on the finish page
        // below.
        RecordPage endFeel = JobSupport.open(new Intent(RuntimeEnvironment.getApplication(), RecordPage.class)
                .putExtra("emdrRecordId", id).putExtra("filedValue", "endFeel").putExtra("isAbNormal", true)
                .putExtra("abNormalType", "LIFE").putExtra("conclusionText", "生活能力较低"));
        speakAndGoOn(endFeel);
        // The one-slot array lets the polling lambda hand the dialog it found back to the test.
        Dialog[] offer = new Dialog[1];
        // The offer is recognised by its cancel button, not only by being the latest dialog
        // showing.
        JobSupport.waitFor("the relaxation offer", () -> (offer[0] = ShadowDialog.getLatestDialog()) != null
                && offer[0].isShowing() && offer[0].findViewById(R.id.cancelButton) != null);
        // Declining relaxation goes straight to the finish page.
        offer[0].findViewById(R.id.cancelButton).performClick();
        FinishPage finish = JobSupport.next(endFeel);
        JobSupport.waitFor("the type's text", () -> text(finish, R.id.resultText).startsWith("你目前处理日常生活的能力较低"));
    }

    @Test
    public void aRetryAfterAPlaybackErrorPlaysTheGuidanceAgain() throws Exception {
        String id = record();
        Intent implantation = EmdrRoundsTest.titled(ImplantationPage.class, id, "implantation")
                .putExtra("mediaUrl", server + "/media/installation.mp3");
        Intent scan = EmdrRoundsTest.titled(BodyScan.class, id, "bodyScanListen")
                .putExtra("mediaUrl", server + "/media/body-scan.mp3");
        // Both pages get the same check: their guidance fails once, then reload must play it
        // again.
        for (Intent intent : Arrays.asList(implantation, scan)) {
            // Media setup is redone each round before failOnce arms a single failure for this
            // round's guidance URL.
            JobSupport.playableMedia();
            String guidance = intent.getStringExtra("titleAudioUrl");
            EmdrRoundsTest.failOnce(guidance);
            Activity page = JobSupport.open(intent);
            // This listen runs into the error one second in, which brings up the network error
            // dialog that reload taps.
            EmdrRoundsTest.listen(page);
            EmdrRoundsTest.reload();
            JobSupport.waitFor("audio playing", () -> PlayManager.getInstance(page).isPlaying());
            // After the reload the shared player holds the guidance, not the page's main track.
            assertEquals(guidance, EmdrRoundsTest.playing(page));
        }
    }

    @Test
    public void screensDestroyedByTheSystemLeaveTheSharedPlayer() throws Exception {
        String id = record();
        // Each page is only set up and torn down, as when the system destroys it, with no user
        // step between.
        for (Class<? extends Activity> page : Arrays.asList(ConfirmGoodCognition.class, FinishPage.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(page,
                    new Intent(RuntimeEnvironment.getApplication(), page).putExtra("emdrRecordId", id)).setup();
            screen.pause().stop().destroy();
            // heard looks in the player's and recorder's callback lists; a page still listed would
            // keep being called back after it is gone.
            assertFalse(EmdrRoundsTest.heard(screen.get()));
        }
    }

    /** A new record with its positive cognition saved, as CognitionPage saves it. */
    static String record() throws Exception {
        // The record starts with no disturbance level saved; only the positive cognition is saved,
        // which the confirm page later shows.
        String id = EmdrRoundsTest.record(null);
        EmdrRoundsTest.post("/updateEMDRRecord", "col=goodCognition&value=我是有价值的&emdrRecordId=" + id);
        return id;
    }

    /**
     * Sets the picker to index and taps continue, then returns the page so the caller can pass it
     * to JobSupport.next.
     */
    static Activity rate(Activity page, int index) {
        ((NumberPicker) page.findViewById(R.id.numberPicker)).setValue(index);
        page.findViewById(R.id.continueButton).performClick();
        return page;
    }

    /**
     * The next-step button shows only once the recording is uploaded, so tapping it before then
     * would not move on.
     */
    static Activity speakAndGoOn(Activity page) throws InterruptedException {
        EmdrRoundsTest.speak(page);
        View nextStep = page.findViewById(R.id.nextStep);
        JobSupport.waitFor("the upload", () -> nextStep.getVisibility() == View.VISIBLE);
        nextStep.performClick();
        return page;
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
