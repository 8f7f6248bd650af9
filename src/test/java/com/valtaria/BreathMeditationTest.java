package com.valtaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.valtaria.util.WebConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Jobs 9 and 10: the breathing and meditation screens, opened as JS opens them. */
@RunWith(RobolectricTestRunner.class)
public class BreathMeditationTest {
    final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void media() {
        JobSupport.playableMedia();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The intent that AndroidModule.startActivityFromJS starts from the JS host's screen. */
    static Intent fromJs(String screen, String patientId) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onResume(home);
        ((MediaRnModule) new ValtariaPackage().createNativeModules(context).get(1)).startActivityFromJS(screen, patientId);
        return shadowOf(home).getNextStartedActivity();
    }

    static void assertTimes(Breath breath, long in, long out, long pauseIn, long pauseOut) {
        List<Animator> steps = breath.heartBeatAnimatorSet.getChildAnimations();
        ObjectAnimator zoomIn = (ObjectAnimator) steps.get(0), zoomOut = (ObjectAnimator) steps.get(1);
        assertEquals(in * 1000, zoomIn.getDuration());
        assertEquals(out * 1000, zoomOut.getDuration());
        assertEquals(pauseIn * 1000, zoomIn.getStartDelay());
        assertEquals(pauseOut * 1000, zoomOut.getStartDelay());
        assertTrue(breath.heartBeatAnimatorSet.isStarted());
    }

    @Test
    public void breathSaveAppliesAndKeepsTheChosenTimesAndResetRestoresTheDefaults() {
        // The ball's animation never ends: unpaused, every frame would advance the clock and
        // idling the main looper would never finish.
        ShadowChoreographer.setPaused(true);
        Breath breath = JobSupport.open(fromJs("com.valtaria.Breath", "7"));
        assertTrue(breath.MP.isPlaying() && breath.MP.isLooping());
        assertTimes(breath, 3, 3, 0, 0);
        View panel = breath.findViewById(R.id.pop_window);
        breath.findViewById(R.id.showMaskDialog).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        int[] bars = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4};
        int[] chosen = {5, 2, 1, 4};
        for (int i = 0; i < 4; i++) {
            ((SeekBar) breath.findViewById(bars[i])).setProgress(chosen[i]);
        }
        View reset = breath.findViewById(R.id.resetBtn);
        assertEquals(R.drawable.breath_btn_green_back, shadowOf(reset.getBackground()).getCreatedFromResId());
        breath.findViewById(R.id.saveBtn).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // breath bars show and apply progress + 1 seconds, pause bars their progress
        assertTimes(breath, 6, 3, 1, 4);
        // the saved times are there when the screen is opened again; closing it ends the ball's loop
        ActivityController<Breath> again =
                Robolectric.buildActivity(Breath.class, fromJs("com.valtaria.Breath", "7")).setup();
        assertTimes(again.get(), 6, 3, 1, 4);
        again.pause().stop().destroy();
        assertFalse(again.get().heartBeatAnimatorSet.isStarted());

        breath.findViewById(R.id.showMaskDialog).performClick();
        reset.performClick();
        int[] labels = {R.id.breathTime1, R.id.breathTime2, R.id.pauseTime1, R.id.pauseTime2};
        String[] defaults = {"3", "3", "0", "0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(defaults[i], ((TextView) breath.findViewById(labels[i])).getText().toString());
        }
        assertEquals(R.drawable.breath_btn_gray_back, shadowOf(reset.getBackground()).getCreatedFromResId());
        breath.findViewById(R.id.saveBtn).performClick();
        assertTimes(breath, 3, 3, 0, 0);
    }

    @Test
    public void meditationDownloadsAnAbsentTrackPlaysItCancelsAnotherAndReportsTheVisitOnLeaving() throws Exception {
        JobSupport.server();
        String patientId = "meditation-" + System.nanoTime();
        ActivityController<Meditation> screen =
                Robolectric.buildActivity(Meditation.class, fromJs("com.valtaria.Meditation", patientId)).setup();
        Meditation meditation = screen.get();
        JobSupport.waitFor("the music list", () -> meditation.ScrollArea.getChildCount() >= 3);
        // the play/pause button before any track is picked: nothing to play yet
        meditation.findViewById(R.id.pauseMusic).performClick();
        assertFalse(meditation.isPlaying);

        // Tile 0 is the bundled sea waves; tile 1 is the first track of the list, not yet on the
        // device. The screen's music folder is WebConstant.LOCAL_MUSIC_FILE_PATH on a device; here
        // each test has its own external storage and a class keeps that of the test that loaded it.
        String folder = ReflectionHelpers.getStaticField(Meditation.class, "musicPath");
        File track = new File(folder, "forest.mp3");
        assertFalse(track.exists());
        meditation.ScrollArea.getChildAt(1).performClick();
        JobSupport.waitFor("the downloaded track playing", () -> meditation.isPlaying);
        assertTrue(track.length() > 0);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(meditation, Uri.fromFile(track)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && player.isLooping());

        // confirmed, then another absent track picked and 取消: the confirmed one plays again
        meditation.findViewById(R.id.settleMusic).performClick();
        meditation.findViewById(R.id.showDialog).performClick();
        meditation.ScrollArea.getChildAt(2).performClick();
        JobSupport.waitFor("the second downloaded track playing", () -> meditation.isPlaying);
        assertTrue(new File(folder, "rain.mp3").length() > 0);
        meditation.findViewById(R.id.close_dialog).performClick();
        assertEquals(DataSource.toDataSource(meditation, Uri.fromFile(track)),
                shadowOf(players.get(players.size() - 1)).getDataSource());
        // the players of the tracks switched away from are released
        for (MediaPlayer left : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(left).getState());
        }

        meditation.findViewById(R.id.bback).performClick();
        assertTrue(meditation.isFinishing());
        screen.pause().stop().destroy();
        JobSupport.waitFor("the stand-in's answer to the statistics", () -> ShadowLog.getLogsForTag("AppUtils").stream()
                .anyMatch(log -> log.msg.contains("发送统计访问成功") && log.msg.contains("recorded visit 1")));
        // The stand-in counts visits per patient: a second one for the same id is its second.
        HttpURLConnection visit = (HttpURLConnection) new URL(WebConst.KNOWLEDGE_URL + "/user/" + patientId
                + "/product/iMoodC/platform/android/version/1/page/" + Meditation.PageID).openConnection();
        visit.setRequestMethod("POST");
        try (InputStream in = visit.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("recorded visit 2"));
        }
    }
}
