/*
 * Checks three pieces the EMDR and stabilization screens rely on: the sequence of play-state codes
 * PlayManager reports through dispatch, pause, resume, completion and release; the download cache,
 * which HttpFileUtil fills and which is found again both on disk and in the DataBaseUtil table
 * under a URL-safe Base64 name; and AudioUtil's recording, which is read back as a 16 kHz mono
 * 16-bit WAV. Each test sets up its own media source, server or microphone source.
 */
package com.valtaria;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.AudioUtil;
import com.valtaria.util.HttpFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the EMDR and stabilization screens rest on: play states, the cache, the WAV. */
@RunWith(RobolectricTestRunner.class)
public class MediaLayerTest {

    @Test
    public void dispatchedTrackPlaysFromPreparedToCompletedAndAgainAfterRelease() {
        // Clears the PlayManager singleton and makes every source last 3000 ms, so the getInstance
        // call below builds a fresh player and the duration reported through the progress callback
        // is 3000.
        JobSupport.playableMedia();
        final PlayManager player = PlayManager.getInstance(RuntimeEnvironment.getApplication());
        final List<Integer> states = new ArrayList<>();
        final int[] progress = new int[2];
        Song song = new Song(new Bundle());
        song.setPath("http://127.0.0.1:1/media/track.mp3");
        // Nothing reaches the callback registered below until the main looper is idled, so the
        // codes 1, 2 and 3 reported for this dispatch are still received.
        player.dispatch(song, "test");
        // As the screens do: register after dispatch, start on 3.
        PlayManager.Callback callback = new PlayManager.Callback() {
            @Override
            public void onPlayStateChanged(int state, Song s) {
                states.add(state);
                // The test expects 4 to follow 3, so code 3 is where a listener must call
                // startPlay; without that call the recorded list would stop at 3.
                if (state == 3) {
                    player.startPlay();
                }
            }

            @Override
            public void onShutdown() {
            }
        };
        PlayManager.ProgressCallback ticks = (position, duration) -> {
            progress[0] = position;
            progress[1] = duration;
        };
        player.registerCallback(callback);
        player.registerProgressCallback(ticks);
        // After 1000 ms of the 3000 ms track, the codes 1 to 4 have arrived and the progress
        // callback has reported a duration of 3000 and a position of at least 500.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList(1, 2, 3, 4), states);
        assertEquals(3000, progress[1]);
        assertTrue(progress[0] >= 500);

        // pause sets the paused-by-user mark and resume clears it. The next 3000 ms append 5 for
        // the pause, 4 for the resume and 7 when the track ends, after which isPlaying is false.
        player.pause();
        assertTrue(player.isPausedByUser());
        player.resume();
        assertFalse(player.isPausedByUser());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 4, 7), states);
        assertFalse(player.isPlaying());

        states.clear();
        // release reports 8. A dispatch after release runs 1 to 4 again, so a released player can
        // still be used. A plain idle is enough here because the 3 s track does not need to
        // finish.
        player.release();
        assertTrue(player.isReleased());
        player.dispatch(song, "test");
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(8, 1, 2, 3, 4), states);
        // Unregisters both callbacks before the final release, so this test's lambdas stay off the
        // shared player.
        player.unregisterCallback(callback);
        player.unregisterProgressCallback(ticks);
        player.release();
    }

    @Test
    public void downloadedTrackIsFoundAgainUnderItsBase64Name() {
        final Context context = RuntimeEnvironment.getApplication();
        // "???" puts a 0x3F byte last in a group of three: the URL-safe name holds '_', not '/'.
        String url = JobSupport.server() + "/media/cached.mp3?v=???";
        final String name = Base64.encodeToString(url.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        assertTrue(name.contains("_"));
        // Both the file and the table row must be absent before the download; otherwise the wait
        // below could pass on something an earlier run left behind.
        assertFalse(AppUtils.checkFiles(name) || new DataBaseUtil().queryMusic(context, name));
        new HttpFileUtil().downloadFile(context, url, name);
        final DataBaseUtil database = new DataBaseUtil();
        // The test polls for the file and the database row for up to 15 s instead of assuming the
        // download is complete when downloadFile returns.
        JobSupport.waitFor("the cached track",
                () -> AppUtils.checkFiles(name) && database.queryMusic(context, name));
        // each lookup leaves no connection open behind it
        assertFalse(((SQLiteDatabase) ReflectionHelpers.getField(database, "sqLiteDatabase")).isOpen());
    }

    @Test
    public void recordingIsWrittenAsWavAtTheUploadPath() throws Exception {
        // Every sample is 1000, and each read sleeps size/16 ms, which is the real pace of 16
        // samples per millisecond at 16 kHz: a read of 1600 samples takes 100 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        final int[] volume = new int[1];
        AudioUtil.ProgressCallback meter = v -> volume[0] = v;
        // With these names, the WAV is read back below from ValtaRia/Record/testRecord.wav under
        // external storage.
        AudioUtil recorder = AudioUtil.getInstance("testRecord", "testRecord");
        recorder.registerProgressCallback(meter);
        recorder.startRecord();
        // A positive meter value shows that at least one buffer was read before recording stops.
        JobSupport.waitFor("a volume", () -> volume[0] > 0);
        recorder.stopRecord();
        recorder.unregisterProgressCallback(meter);
        assertEquals(60, volume[0]); // 10 * log10(1000²)

        File wav = new File(Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Record/testRecord.wav");
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // The checks follow the 44-byte RIFF header. Offset 4 holds the file length minus 8, and
        // offset 16 holds the fmt chunk size of 16.
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20)); // PCM
        assertEquals(1, header.getShort(22)); // mono
        assertEquals(16000, header.getInt(24));
        // The byte rate is 16000 samples × 1 channel × 2 bytes = 32000, and the block align at
        // offset 32 is 1 × 2 = 2.
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        // Offset 40 holds the data size, which is the file length minus the 44-byte header. The
        // first sample at offset 44 must be the 1000 that the source wrote.
        assertEquals(bytes.length - 44, header.getInt(40));
        assertTrue(bytes.length > 44);
        assertEquals(1000, header.getShort(44));
    }
}
