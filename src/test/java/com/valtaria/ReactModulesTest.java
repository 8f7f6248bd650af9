/*
 * Drives AndroidUtil, MediaRnModule and MediaPlayerClass the way the JS bridge calls them, and
 * checks each answer. Every callback stores its first argument in one of two shared lists, errors
 * or results. Each test then asserts the order of those lists, or waits until a list reaches a
 * given size. For every test, createModules calls JobSupport.server() first and then builds fresh
 * modules on a ReactApplicationContext that is resumed with a bare Activity. It also makes every
 * media source report a 750 ms track.
 */
package com.valtaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valtaria.constant.WebConstant;
import com.valtaria.util.WebConst;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Jobs 2 to 6 and 8: the modules called as JS calls them, error callback first. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    /**
     * Every save method answers this text on success, so the picture test expects it five times.
     */
    static final String SAVED = "图片已保存，可在相册中查看";
    final List<Object> errors = new ArrayList<>();
    final List<Object> results = new ArrayList<>();
    /**
     * Only args[0] is kept, and each answer adds one entry. The list sizes therefore count
     * answers, and the waitFor conditions below rely on that.
     */
    final Callback err = args -> errors.add(args[0]);
    final Callback ok = args -> results.add(args[0]);
    Activity home;
    AndroidUtil util;
    MediaRnModule rn;
    MediaPlayerClass player;

    @Before
    public void createModules() {
        JobSupport.server();
        home = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onResume(home);
        util = new AndroidUtil(context);
        rn = new MediaRnModule(context);
        player = new MediaPlayerClass(context);
        // MediaInfo(duration 750 ms, preparation delay 0) lets prepare finish at once. A started
        // track then completes within the 1 s idle used below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(750, 0));
    }

    static File picture(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanImageReadsTheQrCodeOfAPicture() throws Exception {
        // Encodes a 240x240 QR matrix; the loop paints set modules black and the rest white.
        BitMatrix code = new QRCodeWriter().encode("valtaria:patient=42", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        util.scanImage("file://" + picture(bitmap, "qr.png"), err, ok);
        // Reuses the same bitmap painted all white, so the second scan finds no code. That gives
        // one result and one error.
        bitmap.eraseColor(Color.WHITE);
        util.scanImage("file://" + picture(bitmap, "blank.png"), err, ok);
        assertEquals(Arrays.asList("valtaria:patient=42"), results);
        assertEquals(Arrays.asList("识别二维码失败"), errors);
    }

    @Test
    public void androidModulePlaysWebAndLocalTracksWithCompletion() {
        // before any prepare there is no player: these do nothing
        rn.setPause();
        rn.stopPlayMusic();
        rn.getDuration();
        rn.prepareWebMusic(WebConst.MusicUrl + "breath.mp3", err, ok);
        rn.playMusic(err, ok);
        // Idling 1 s passes the 750 ms track end, so "play completed" follows "prepareSuccessed".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("prepareSuccessed", "play completed"), results);
        // Nothing is idled after this prepare, so it adds only a third "prepareSuccessed" and no
        // completion.
        rn.prepareLocalMusic(WebConstant.LOCAL_MUSIC_FILE_PATH + "week1.mp3", err, ok);
        rn.playMusic(err, ok);
        rn.setPause();
        assertFalse(rn.MP.isPlaying());
        rn.stopPlayMusic();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(rn.MP).getState());
        rn.goBack();
        // After goBack, MP is null.
        assertNull(rn.MP);
        assertEquals(Arrays.asList("prepareSuccessed", "play completed", "prepareSuccessed"), results);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void breathFileIsCheckedAndDownloadedIntoTheMusicFolder() {
        // a fresh install: no music folder yet (one that earlier tests made is moved aside)
        File folder = new File(WebConstant.LOCAL_MUSIC_FILE_PATH), breath = new File(folder, "breath.mp3");
        // Moves the folder aside so the first check finds nothing. Here ok is the first argument,
        // so that false answer lands in errors.
        folder.renameTo(new File(folder.getParent(), "Music-" + System.nanoTime()));
        assertFalse(folder.exists());
        rn.checkBreathFile(ok, err);
        rn.downLoadBreathFile(ok, err);
        // The download answers on another thread, so this polls until its true arrives. The second
        // check then adds another true.
        JobSupport.waitFor("the download's answer", () -> results.size() == 1);
        assertTrue(breath.length() > 0);
        rn.checkBreathFile(ok, err);
        assertEquals(Arrays.asList(false), errors);
        assertEquals(Arrays.asList(true, true), results);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesAreSavedIntoThePicturesFolder() throws Exception {
        File pictures = new File(MediaPlayerClass.picPath);
        // tryCallBack's file is asserted right away, while saveWXImage is awaited until there are
        // two answers.
        player.tryCallBack(err, ok);
        assertTrue(new File(pictures, "QQcode.jpg").length() > 0);
        player.saveWXImage(err, ok);
        JobSupport.waitFor("WXcode.jpg", () -> results.size() == 2);
        assertTrue(new File(pictures, "WXcode.jpg").length() > 0);
        // The two saveImagetoLocal calls that follow must add exactly two entries to the folder.
        int before = pictures.list().length;
        player.saveImagetoLocal(WebConst.ImageUrl + "person.png", err, ok);
        JobSupport.waitFor("the downloaded picture", () -> results.size() == 3);
        Thread.sleep(2); // the saved copies are named by the time in ms
        player.saveImagetoLocal("file://" + picture(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "p.png"), err, ok);
        assertEquals(before + 2, pictures.list().length);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // JS calls reach the module on the native modules thread; the screen is drawn on the UI thread
        Thread[] drawnOn = new Thread[1];
        // This view records the thread its onDraw runs on; idling the main looper draws it once.
        home.setContentView(new View(home) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawnOn[0] = Thread.currentThread();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        HandlerThread modules = new HandlerThread("native modules");
        modules.start();
        // The save is posted to a separate HandlerThread, the way JS calls arrive. Idling that
        // looper and then the main looper lets any work handed to the UI thread run before the
        // fifth answer is awaited.
        new Handler(modules.getLooper()).post(() -> player.savePersonCode(err, ok));
        shadowOf(modules.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        JobSupport.waitFor("personCode.jpg", () -> results.size() == 5);
        modules.quit();
        assertEquals(Looper.getMainLooper().getThread(), drawnOn[0]);
        assertTrue(new File(dcim, "personCode.jpg").length() > 0);
        assertEquals(Arrays.asList(SAVED, SAVED, SAVED, SAVED, SAVED), results);
        assertTrue(errors.isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compressImgWritesAJpegOfAtMost100KbAndAnswersItsPath() throws Exception {
        // A 1600x1200 image: red grows with the column divided by 7 and green with the row divided
        // by 5, each plus up to 23 of noise, with blue fixed at 128. For example, i = 1601 is
        // column 1, row 1, giving red 0+noise and green 0+noise. The seed of 1 makes the pixels
        // the same on every run.
        int[] pixels = new int[1600 * 1200];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(i % 1600 / 7 + random.nextInt(24), i / 1600 / 5 + random.nextInt(24), 128);
        }
        File source = picture(Bitmap.createBitmap(pixels, 1600, 1200, Bitmap.Config.ARGB_8888), "big.png");
        player.compressImg("file://" + source, err, ok);
        // Asks for a file that does not exist, so the only error expected is "选取图片失败".
        player.compressImg("file://" + new File(source.getParent(), "none.png"), err, ok);
        // The first result is the path of the compressed output.
        File output = new File((String) results.get(0));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(output)) {
            in.read(head);
        }
        // Every JPEG file begins with the start-of-image marker FF D8.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
        // Allows up to 1023 bytes above 100 KiB, that is at most 103423 bytes.
        assertTrue(output.length() <= 100 * 1024 + 1023);
        // The output keeps the source width of 1600.
        assertEquals(1600, BitmapFactory.decodeFile(output.getPath()).getWidth());
        assertEquals(Arrays.asList("选取图片失败"), errors);
    }

    @Test
    public void mediaPlayerAndroidPlaysTheBreathMusicAndOtherTracks() {
        // before any prepare there is no player: these do nothing
        player.setPause();
        player.stopPlayMusic();
        player.getDuration();
        player.getPrepare(1);
        assertEquals(DataSource.toDataSource("android.resource://com.valtaria/" + R.raw.breath),
                shadowOf(player.MP).getDataSource());
        player.playMusic();
        assertTrue(player.MP.isPlaying());
        player.setPause();
        assertFalse(player.MP.isPlaying());
        // playMusic here takes no callbacks, so only the two prepare calls that carry callbacks
        // add results.
        player.prepareWebMusic(WebConst.MusicUrl + "sea.mp3", err, ok);
        player.playMusic();
        assertTrue(player.MP.isPlaying());
        player.prepareLocalMusic(WebConstant.LOCAL_MUSIC_FILE_PATH + "sea.mp3", err, ok);
        player.playMusic();
        player.stopPlayMusic();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player.MP).getState());
        player.goBack();
        assertNull(player.MP);
        assertEquals(Arrays.asList("prepareSuccessed", "prepareSuccessed"), results);
        assertTrue(errors.isEmpty());
    }
}
