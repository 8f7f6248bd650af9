package com.valtaria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.valtaria.emdr.EMDRGuide;
import com.valtaria.emdr.QuestionPage;
import com.valtaria.musicPlayer.manager.PlayManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Jobs 15 to 18: the EMDR start, the safety questions, the agreement and the spoken records. */
@RunWith(RobolectricTestRunner.class)
public class EmdrStartTest {
    Application app;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        JobSupport.server();
        JobSupport.playableMedia();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setWiredHeadsetOn(true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the guide as JS does and waits for its title. */
    EMDRGuide guide() {
        EMDRGuide guide = JobSupport.open(new Intent(app, EMDRGuide.class).putExtra("params", "15"));
        JobSupport.waitFor("the guide's title", () -> text(guide, R.id.titleText).startsWith("欢迎"));
        return guide;
    }

    @Test
    public void guidePlaysWithTheHeadsetAndCreatesARecordThatOpensTheFirstQuestion() {
        EMDRGuide guide = guide();
        PlayManager.getInstance(guide).registerCallback(new PlayManager.Callback() {
            public void onPlayStateChanged(int st, com.valtaria.musicPlayer.model.Song so) { System.out.println("S " + st + " " + android.os.SystemClock.uptimeMillis()); }
            public void onShutdown() {}
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        System.out.println("T0 " + android.os.SystemClock.uptimeMillis());
        guide.findViewById(R.id.controlImage).performClick();
        System.out.println("T1 " + android.os.SystemClock.uptimeMillis());
        shadowOf(getMainLooper()).idle();
        System.out.println("T2 " + android.os.SystemClock.uptimeMillis());
        assertTrue(PlayManager.getInstance(guide).isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        View next = guide.findViewById(R.id.continueButton);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        Activity question = JobSupport.next(guide);
        assertEquals(QuestionPage.class, question.getClass());
        JobSupport.waitFor("the first question", () -> text(question, R.id.question).startsWith("此刻"));
        assertTrue(guide.isFinishing());
    }
}
