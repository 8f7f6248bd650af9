package com.valtaria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.stable.activity.GuidePage;
import com.valtaria.stable.activity.ResultPage;
import com.valtaria.stable.activity.Stabilization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** Jobs 13 and 14: the stabilization questionnaire, its audio steps and the tools list. */
@RunWith(RobolectricTestRunner.class)
public class StabilizationTest {

    /** Opens the guide as JS does and answers the first question with its alarm: the tool's audio. */
    static Activity audioStep() {
        JobSupport.server();
        JobSupport.playableMedia();
        Activity guide = JobSupport.open(new Intent(RuntimeEnvironment.getApplication(), GuidePage.class)
                .putExtra("params", "13"));
        guide.findViewById(R.id.start_stable).performClick();
        Activity first = JobSupport.next(guide);
        first.findViewById(R.id.positiveButton).performClick();
        Activity audio = JobSupport.next(first);
        assertEquals(Stabilization.class, audio.getClass());
        PlayManager player = PlayManager.getInstance(audio);
        JobSupport.waitFor("the tool's audio", () -> "05:00".equals(text(audio, R.id.songDuration))
                && player.getDuration() > 0);
        return audio;
    }

    /** Pauses and destroys a screen as the system does once it is left, so it lets go of the shared player. */
    static void leave(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tapAndPlay(Activity audio, int millis) {
        audio.findViewById(R.id.controlImage).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void questionnaireReachesTheToolsWithTheChainKeptAcrossTheAudioStep() {
        Activity audio = audioStep();
        tapAndPlay(audio, 3500);
        View next = audio.findViewById(R.id.continueButton);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        Activity question = JobSupport.next(audio);
        leave(audio);
        for (int i = 0; i < 3; i++) {
            question.findViewById(R.id.negativeButton).performClick();
            question = JobSupport.next(question);
        }
        assertEquals(ResultPage.class, question.getClass());
        // The last answer's chain: the category answered before the audio step stays at its head.
        assertEquals("BREATH_SAFEPLACE_CONTAINER_CONTAINER",
                question.getIntent().getStringExtra("doneQuestionListStr"));
        LinearLayout tiles = question.findViewById(R.id.scroll_area);
        JobSupport.waitFor("the tools", () -> tiles.getChildCount() == 4);
        assertEquals("安全岛", ((TextView) tiles.getChildAt(1).findViewById(R.id.title)).getText().toString());
        tiles.getChildAt(1).performClick();
        Intent tool = shadowOf(question).getNextStartedActivity();
        assertEquals("2", tool.getStringExtra("stabilityId"));
        assertTrue(tool.getBooleanExtra("fromResultPage", false));
    }

    @Test
    public void toolAudioShowsItsProgressPausesAndResumes() {
        Activity audio = audioStep();
        PlayManager player = PlayManager.getInstance(audio);
        ProgressBar bar = audio.findViewById(R.id.progressBar);
        // Frames wait for the clock: else the endless rotation while playing runs it to the end.
        ShadowChoreographer.setPaused(true);
        tapAndPlay(audio, 1000);
        assertTrue(player.isPlaying());
        assertEquals(3000, bar.getMax());
        assertEquals("00:03", text(audio, R.id.songDuration));
        int paused = bar.getProgress();
        assertTrue(paused >= 500);
        tapAndPlay(audio, 1000);
        assertFalse(player.isPlaying());
        assertEquals(paused, bar.getProgress());
        tapAndPlay(audio, 1000);
        assertTrue(player.isPlaying());
        assertTrue(bar.getProgress() > paused);
        // the track ends while the app is in the background: back in it, the next step is offered
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(audio);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(audio);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.continueButton).getVisibility());
        leave(audio);
    }
}
