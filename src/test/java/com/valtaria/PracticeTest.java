package com.valtaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valtaria.practice.PlayAudio;
import com.valtaria.practice.PracticeList;
import com.valtaria.practice.PracticeListAdapter;
import com.valtaria.practice.PracticeTimeClass;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 11 and 12: the weekly practice list and the practice player, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    static final String WEEK1 = "第一周";
    String server;
    SharedPreferences stored;

    @Before
    public void start() {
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
        stored = RuntimeEnvironment.getApplication().getSharedPreferences("practiceTime", Context.MODE_PRIVATE);
    }

    @Test
    public void listSyncsClearsAndDownloadsAWeeksAudio() throws Exception {
        setCount("p11", "2");
        PracticeList list = openSynced("p11");
        assertEquals("2", local(WEEK1).practiceNum);
        assertEquals("2", rowText(list, 0, R.id.practiceNum));

        list.findViewById(R.id.refresh_list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JobSupport.waitFor("the cleared counts", () -> "0".equals(local(WEEK1).practiceNum));
        assertEquals("0", server("p11").data.get(0).practiceNum);
        assertEquals("0", rowText(list, 0, R.id.practiceNum));

        File audio = download(list);
        assertArrayEquals(fetch("GET", "/practiceMedia/1body.mp3", null), Files.readAllBytes(audio.toPath()));
    }

    @Test
    public void finishedPlayRaisesTheWeeksCountOnTheServer() throws Exception {
        JobSupport.playableMedia();
        PracticeList list = openSynced("p12");
        download(list);
        row(list, 0).performClick();
        PlayAudio player = JobSupport.next(list);
        assertTrue(text(player, R.id.showText).contains("身体扫描"));
        assertEquals("00:03", text(player, R.id.audioLength));

        player.findViewById(R.id.playAudio).performClick();
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2900);
        drag.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        JobSupport.waitFor("the count on the server", () -> "1".equals(server("p12").data.get(0).practiceNum));
        assertEquals("1", local(WEEK1).practiceNum);
        assertEquals("您已完成1次练习", text(player, R.id.allTimes));
        player.findViewById(R.id.back).performClick();
    }

    @Test
    public void syncKeepsThisPatientsLocalCountsAndReplacesAnotherPatients() throws Exception {
        openSynced("p13");
        // a count made offline: no practice id yet
        stored.edit().putString(WEEK1, AppUtils.newGson().toJson(new PracticeTimeClass(WEEK1, "4", ""))).apply();
        openList("p13");
        JobSupport.waitFor("the id", () -> !local(WEEK1).practiceID.isEmpty());
        assertEquals("4", local(WEEK1).practiceNum);
        assertEquals(server("p13").data.get(0).practiceID, local(WEEK1).practiceID);

        setCount("p14", "5");
        openList("p14");
        JobSupport.waitFor("the other patient", () -> "p14".equals(stored.getString("patientid", "")));
        assertEquals("5", local(WEEK1).practiceNum);
        assertEquals(server("p14").data.get(0).practiceID, local(WEEK1).practiceID);
    }

    @Test
    public void failedSyncWithNothingStoredOffersPlaceholderCounts() {
        // refused patient id: code "9"; confirming starts with zero counts
        PracticeList list = openList("null");
        AlertDialog dialog = awaitDialog();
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
        assertFalse(stored.contains(WEEK1));
    }

    PracticeList openList(String patient) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeList.class);
        return JobSupport.open(intent.putExtra("params", patient));
    }

    PracticeList openSynced(String patient) {
        PracticeList list = openList(patient);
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
        return AppUtils.newGson().fromJson(stored.getString(week, ""), PracticeTimeClass.class);
    }

    HttpResult<?> server(String patient) {
        try {
            String reply = new String(fetch("GET", "/hm/patient/" + patient + "/practice", null), StandardCharsets.UTF_8);
            return AppUtils.newGson().fromJson(reply, HttpResult.class);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    void setCount(String patient, String count) throws IOException {
        String id = server(patient).data.get(0).practiceID;
        fetch("POST", "/hm/patient/" + patient + "/practice/num", "practiceNum=" + count + "&practiceID=" + id);
    }

    byte[] fetch(String method, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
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
