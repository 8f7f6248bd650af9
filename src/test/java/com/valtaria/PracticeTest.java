/*
 * Drives PracticeList and PlayAudio against the local backend returned by JobSupport.server(). The
 * list keeps each week's practice count in the "practiceTime" preferences as PracticeTimeClass
 * JSON, keyed by week name, together with a "patientid" mark. The tests compare that store with
 * the row views and with the server's own reply, which they fetch over HttpURLConnection; they set
 * counts there by a form POST. Week audio and its .txt marker go to PracticeListAdapter.musicPath.
 * Before each test the device is placed on one connected Wi-Fi network.
 */
package com.valtaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valtaria.practice.PlayAudio;
import com.valtaria.practice.PracticeList;
import com.valtaria.practice.PracticeListAdapter;
import com.valtaria.practice.PracticeTimeClass;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpResult;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/** Jobs 11 and 12: the weekly practice list and the practice player, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    static final String WEEK1 = "第一周";
    String server;
    SharedPreferences stored;

    @Before
    public void start() {
        // The returned base URL is the one fetch prefixes to each path.
        server = JobSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // on Wi-Fi, as a device names it (Robolectric's default networks have no type name)
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        network.clearAllNetworks();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        network.addNetwork(ShadowNetwork.newInstance(1), wifi);
        // This is the preferences file the list writes. local reads a week's JSON from it, and the
        // "patientid" key tells the tests which patient the stored weeks belong to.
        stored = RuntimeEnvironment.getApplication().getSharedPreferences("practiceTime", Context.MODE_PRIVATE);
    }

    @Test
    public void listSyncsClearsAndDownloadsAWeeksAudio() throws Exception {
        // Sets 2 on the server for the first week before the list opens, so a correct sync shows 2
        // both in the store and in row 0.
        setCount("p11", "2");
        PracticeList list = openSynced("p11");
        assertEquals("2", local(WEEK1).practiceNum);
        assertEquals("2", rowText(list, 0, R.id.practiceNum));

        // The refresh asks for confirmation first. The positive button sets the counts to "0"
        // locally and on the server, and row 0 then shows "0".
        list.findViewById(R.id.refresh_list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JobSupport.waitFor("the cleared counts", () -> "0".equals(local(WEEK1).practiceNum));
        assertEquals("0", server("p11").data.get(0).practiceNum);
        assertEquals("0", rowText(list, 0, R.id.practiceNum));

        File audio = download(list);
        // The saved file must match the server's /practiceMedia/1body.mp3 byte for byte.
        assertArrayEquals(fetch("GET", "/practiceMedia/1body.mp3", null), Files.readAllBytes(audio.toPath()));
    }

    @Test
    public void finishedPlayRaisesTheWeeksCountOnTheServer() throws Exception {
        // Every track lasts 3000 ms, which is why the player shows a length of "00:03".
        JobSupport.playableMedia();
        PracticeList list = openSynced("p12");
        download(list);
        row(list, 0).performClick();
        PlayAudio player = JobSupport.next(list);
        assertTrue(text(player, R.id.showText).contains("身体扫描"));
        assertEquals("00:03", text(player, R.id.audioLength));

        // play, pause and play again: the first play's timer is done with
        player.findViewById(R.id.playAudio).performClick();
        Timer first = ReflectionHelpers.getField(player, "mTimer");
        player.findViewById(R.id.playAudio).performClick();
        player.findViewById(R.id.playAudio).performClick();
        // A java.util.Timer throws IllegalStateException from schedule once it has been cancelled,
        // so this shows the first play's timer was cancelled when play was tapped again.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Simulates a finger drag through the bar's listener to 2900 of 3000 ms. The next 150 ms
        // pass the end of the track, and the finished play raises the count to 1 on the server, in
        // the store and in the allTimes text.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2900);
        drag.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        JobSupport.waitFor("the count on the server", () -> "1".equals(server("p12").data.get(0).practiceNum));
        assertEquals("1", local(WEEK1).practiceNum);
        assertEquals("您已完成1次练习", text(player, R.id.allTimes));
        player.findViewById(R.id.back).performClick();

        // left with the text shown, the week opens again with the text shown
        row(list, 0).performClick();
        JobSupport.<PlayAudio>next(list).onBackPressed();
        row(list, 0).performClick();
        player = JobSupport.next(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, player.findViewById(R.id.showTextArea).getTranslationY(), 0f);
    }

    @Test
    public void syncKeepsThisPatientsLocalCountsAndReplacesAnotherPatients() throws Exception {
        openSynced("p13");
        // a count made offline: no practice id yet
        stored.edit().putString(WEEK1, AppUtils.newGson().toJson(new PracticeTimeClass(WEEK1, "4", ""))).apply();
        // Reopening the list for the same patient must keep the local 4 and take the practice id
        // from the server's first record.
        openList("p13");
        JobSupport.waitFor("the id", () -> !local(WEEK1).practiceID.isEmpty());
        assertEquals("4", local(WEEK1).practiceNum);
        assertEquals(server("p13").data.get(0).practiceID, local(WEEK1).practiceID);

        // The server now holds 5 for p14 while the store is marked p13, so the sync must replace
        // the stored week with p14's record and its id.
        setCount("p14", "5");
        openList("p14");
        JobSupport.waitFor("the other patient", () -> "p14".equals(stored.getString("patientid", "")));
        assertEquals("5", local(WEEK1).practiceNum);
        assertEquals(server("p14").data.get(0).practiceID, local(WEEK1).practiceID);

        // this patient's mark with no week stored: the server's records are taken
        stored.edit().clear().putString("patientid", "p14").commit();
        openList("p14");
        // The wait is on the key of the fourth week, which matches the fourth record of the
        // server's data.
        JobSupport.waitFor("the weeks", () -> stored.contains("第四周"));
        assertEquals("5", local(WEEK1).practiceNum);
        assertEquals(server("p14").data.get(3).practiceID, local("第四周").practiceID);
    }

    @Test
    @Config(qualifiers = "h260dp")
    public void eachRowShowsOnlyItsOwnDownload() throws Exception {
        // Removes each week's audio and marker so no row starts as already downloaded.
        for (String name : new String[] {"1body", "1body2", "2breath", "3think"}) {
            new File(PracticeListAdapter.musicPath + name + ".mp3").delete();
            new File(PracticeListAdapter.musicPath + name + ".txt").delete();
        }
        // a user who scrolls the list touches it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The 260 dp screen height leaves fewer than four rows visible, as asserted below, so
        // scrolling can move row 0 off the screen.
        PracticeList list = openSynced("p15");
        ListView rows = list.findViewById(R.id.audioLists);
        assertTrue(rows.getLastVisiblePosition() < 3);

        // below API 23, with Wi-Fi off and no mobile radio, a tap tells that there is no network
        ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only for this tap and restored in finally, so the rest of the test
        // runs with the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            row(list, 0).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast());

        // two downloads that the server keeps waiting on: the second one shows the first row's icon again
        String served = PracticeListAdapter.serverUrl;
        // This loopback socket never accepts, so connections wait in its backlog of 5 and get no
        // reply. Both downloads therefore stay pending, and row 0 must still show its icon, with
        // its progress bar hidden, after row 1 is tapped.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            PracticeListAdapter.serverUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            row(list, 0).performClick();
            row(list, 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.toPlayPage).getVisibility());
            assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.download_progress).getVisibility());

            // the list scrolls while the first week downloads: its row's view now shows a later week
            PracticeListAdapter.serverUrl = served;
            row(list, 0).performClick();
            rows.scrollListBy(row(list, 0).getHeight() + 1);
            JobSupport.waitFor("the download", () -> new File(PracticeListAdapter.musicPath + "1body.txt").exists());
        } finally {
            PracticeListAdapter.serverUrl = served;
        }
        // After the download, every visible row shows its icon with the progress bar hidden. Only
        // position 0, whose week owns 1body, shows the play image; each other row still shows the
        // download image.
        for (int p = rows.getFirstVisiblePosition(); p <= rows.getLastVisiblePosition(); p++) {
            ImageView icon = row(list, p).findViewById(R.id.toPlayPage);
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertEquals(View.INVISIBLE, row(list, p).findViewById(R.id.download_progress).getVisibility());
            int drawn = p == 0 ? R.drawable.enter_play : R.drawable.download_audio_img;
            assertEquals(drawn, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void failedSyncWithNothingStoredOffersPlaceholderCounts() {
        // refused patient id: code "9"; confirming starts with zero counts
        PracticeList list = openList("null");
        AlertDialog dialog = awaitDialog();
        // Confirming writes placeholder weeks with a count of "0" and an empty practice id; the
        // fourth week's entry and row 3 both show this.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", local("第四周").practiceNum);
        assertEquals("", local("第四周").practiceID);
        assertEquals("0", rowText(list, 3, R.id.practiceNum));

        // unreachable address (HTTP 404): cancelling closes the list
        stored.edit().clear().commit();
        ShadowAlertDialog.reset();
        list = openList("a/b");
        awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        // Cancelling finishes the list and leaves the store without any week entry.
        assertFalse(stored.contains(WEEK1));
    }

    PracticeList openList(String patient) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeList.class);
        // The patient id goes in the "params" extra; tests in this file use "null" and "a/b" to
        // make the sync fail.
        return JobSupport.open(intent.putExtra("params", patient));
    }

    PracticeList openSynced(String patient) {
        PracticeList list = openList(patient);
        // The first week's entry becomes non-empty only once the list has stored the synced
        // counts, so returning after this wait means the sync is done.
        JobSupport.waitFor("the counts", () -> !stored.getString(WEEK1, "").isEmpty());
        return list;
    }

    /** Taps the first week and waits until its audio and the download marker are in the music folder. */
    static File download(PracticeList list) {
        row(list, 0).performClick();
        JobSupport.waitFor("the download", () -> new File(PracticeListAdapter.musicPath + "1body.txt").exists());
        File audio = new File(PracticeListAdapter.musicPath + "1body.mp3");
        assertTrue(audio.length() > 0);
        return audio;
    }

    static android.view.View row(PracticeList list, int position) {
        ListView rows = list.findViewById(R.id.audioLists);
        // getChildAt indexes only the visible children, so the first visible position is
        // subtracted; a position that is off screen gives null.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    static String rowText(PracticeList list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static AlertDialog awaitDialog() {
        JobSupport.waitFor("the sync-failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    PracticeTimeClass local(String week) {
        // A week that is not stored reads as "", so the tests call this only for weeks they know
        // are stored.
        return AppUtils.newGson().fromJson(stored.getString(week, ""), PracticeTimeClass.class);
    }

    HttpResult<?> server(String patient) {
        try {
            // Reads the patient's practice records straight from the server. Their data list is in
            // week order: index 0 belongs to the first row and index 3 to the fourth.
            String reply = new String(fetch("GET", "/hm/patient/" + patient + "/practice", null), StandardCharsets.UTF_8);
            return AppUtils.newGson().fromJson(reply, HttpResult.class);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    void setCount(String patient, String count) throws IOException {
        // Only the first week's record is changed. Its practice id must come from the server
        // before the count can be posted with it.
        String id = server(patient).data.get(0).practiceID;
        fetch("POST", "/hm/patient/" + patient + "/practice/num", "practiceNum=" + count + "&practiceID=" + id);
    }

    byte[] fetch(String method, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        // A non-null form sends a URL-encoded body. getInputStream throws an IOException on an
        // error status, so a failed request fails the test.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
