/*
 * Runs a guided body-scan exercise screen. It plays a title audio clip, then the exercise audio,
 * and sweeps a scan line while the exercise audio plays; when that ends it opens BodyScanQuestion
 * with the same emdrRecordId. The title URL comes from the intent extras or, when none is passed,
 * from a server request. Each URL plays from a local cache file when that file exists and the
 * database records it; otherwise the URL is streamed and downloadFile is called with it.
 * PlayManager state callbacks and the isTitleAudioListened flag decide whether a finished track
 * leads to the exercise audio or to the next screen, and exits go through finishActivity, which
 * detaches the callbacks and stops the shared player.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.constant.ServerResponse;
import com.valtaria.emdr.constant.StringResponse;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;
import com.valtaria.util.ViewSizeChangeAnimation;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class BodyScan extends Activity implements PlayManager.Callback, PlayManager.ProgressCallback{

    /**
     * View that the scan animation resizes; stopAnim hides it.
     */
    RelativeLayout scanLine;
    /**
     * Built once in startAnim and reused on every later start.
     */
    Animation animation;
    /**
     * Taken from the intent; sent with the title request and passed on to the question screen.
     */
    String emdrRecordId = "";
    /**
     * Exercise audio, dispatched only after the title audio has finished.
     */
    String mediaUrl = "";
    ImageView close;
    /**
     * Title song most recently dispatched by getData or getTitleAudioUrl.
     */
    Song song;
    String TAG = "BodyScan";
    TextView titleTextView;
    /**
     * Set from the intent or the server reply; the error dialog's retry streams it again while the
     * title has not been heard.
     */
    String titleAudioUrl = "";
    String titleStr = "";
    /**
     * False while the title plays. Once set, a finished track means the exercise is over, a
     * playing track starts the scan animation, and a retry streams mediaUrl instead of the title.
     */
    boolean isTitleAudioListened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is shown, so the screen does not time out
        // during the audio and animation.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_body_scan_activity);
        scanLine = findViewById(R.id.scan_line);
        titleTextView = findViewById(R.id.titleTextView);
        close = findViewById(R.id.close);

        // Both callbacks are removed in finishActivity, which every exit path in this class goes
        // through, or in onDestroy when the system destroys the screen.
        PlayManager.getInstance(this).registerCallback(this);
        PlayManager.getInstance(this).registerProgressCallback(this);

        // Must follow callback registration: the dispatched song only starts when the state-3
        // callback calls startPlay.
        getData();


        // The close button and the back key both lead to the same confirmation dialog.
        close.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showExitDialog();
                    }
                }
        );
    }

    /**
     * The target size is 330 dp converted to pixels. Each cycle takes 5000 ms, a repeat count of
     * -1 loops it until stopAnim clears it, and it waits 100 ms before starting. Reusing the
     * stored instance means a repeated state 4 restarts the same animation.
     */
    protected void startAnim(){
        if(animation == null){
            animation = new ViewSizeChangeAnimation(scanLine, AppUtils.dip2px(this,330));
            animation.setDuration(5000);
            animation.setRepeatCount(-1);
            animation.setFillAfter(false);
            animation.setStartOffset(100);
        }
        scanLine.startAnimation(animation);
    }

    /**
     * Clearing ends the loop; the line is then hidden rather than left at its last size.
     */
    protected void stopAnim(){
        scanLine.clearAnimation();
        scanLine.setVisibility(View.INVISIBLE);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Required by PlayManager.ProgressCallback; progress values are not used by this screen.
     */
    @Override
    public void onProgress(int progress, int duration) {

    }

    @Override
    public void onShutdown() {

    }

    /**
     * Drives the exercise sequence: the same state value is handled differently before and after
     * the title audio has finished, as recorded in isTitleAudioListened.
     */
    @Override
    public void onPlayStateChanged(int state, Song song) {
        switch (state) {
            // A player error opens the network dialog, whose retry replays whichever track is
            // current.
            case -1:
                Log.d("tag", "播放出错");
                showErrorDialog();
                break;

            case 1:
                Log.d("tag", "初始化成功");
                break;

            case 5:
                Log.d("tag", "播放暂停");
                break;

            case 6:
                Log.d("tag", "播放停止");
                break;

            // A second state 7 ends the exercise audio, so the animation stops before moving to
            // the questions.
            case 7:
                if(isTitleAudioListened){
                    stopAnim();
                    nextPage();
                }else{
                    // The title audio has finished; play the exercise audio next
                    isTitleAudioListened = true;
                    String fileName;
                    HttpFileUtil http;
                    DataBaseUtil db;
                    // The cache name is the Base64 of the URL bytes, so the same URL always maps
                    // to the same file. Keep the flags the same here, in getData and in
                    // getTitleAudioUrl, or cached files will never be found.
                    fileName = Base64.encodeToString(mediaUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    http = new HttpFileUtil();;
                    db = new DataBaseUtil();
                    // Both the file and its database record must exist; if either is missing, the
                    // URL is passed to downloadFile and the same URL is dispatched for streaming.
                    if (AppUtils.checkFiles(fileName) && db.queryMusic(this, fileName)){
                        Log.d(TAG, "播放了本地文件");
                        Song mediaSong = new Song(new Bundle());
                        mediaSong.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + fileName);
                        PlayManager.getInstance(this).dispatch(mediaSong, TAG);
                    }else{
                        Log.d(TAG, "在线播放");
                        http.downloadFile(this, mediaUrl, fileName);
                        Song mediaSong = new Song(new Bundle());
                        mediaSong.setPath(mediaUrl);
                        PlayManager.getInstance(this).dispatch(mediaSong, TAG);
                    }
                }
                break;

            // Only the exercise audio starts the scan line; the title plays without it.
            case 4:
                Log.d("tag", "开始播放");
                if(isTitleAudioListened){
                    startAnim();
                }
                break;

            // Playback begins here, not at dispatch, for every song this screen sends.
            case 3:
                PlayManager.getInstance(this).startPlay();
                break;

            case 8:
                Log.d("tag", "播放器清除");
                break;

            default:
                break;
        }
    }

    /**
     * Reads the four extras; getStringExtra gives null for a missing key. For example, an intent
     * without titleAudioUrl, or with it empty, takes the server request instead of local playback.
     */
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            mediaUrl = intent.getStringExtra("mediaUrl");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
        }
        if(titleAudioUrl == null || TextUtils.isEmpty(titleAudioUrl)){
            getTitleAudioUrl();
        }else{
            String fileName;
            HttpFileUtil http;
            DataBaseUtil db;
            // Same Base64 cache naming as the other two places, so a title downloaded once plays
            // locally next time.
            fileName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            http = new HttpFileUtil();;
            db = new DataBaseUtil();
            if (AppUtils.checkFiles(fileName) && db.queryMusic(this, fileName)){
                Log.d(TAG, "播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + fileName);
                PlayManager.getInstance(this).dispatch(song, TAG);
            }else{
                Log.d(TAG, "在线播放");
                http.downloadFile(this, titleAudioUrl, fileName);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song, TAG);
            }
        }
        // An empty title leaves the layout's text, or the server title set by getTitleAudioUrl, in
        // place.
        if(titleStr != null && !TextUtils.isEmpty(titleStr)){
            titleTextView.setText(titleStr);
        }
    }

    /**
     * Only emdrRecordId is handed to the next screen; finishActivity stops the player and closes
     * this one.
     */
    protected void nextPage(){
        Intent intent = new Intent(this, BodyScanQuestion.class);
        intent.putExtra("emdrRecordId",emdrRecordId);
        this.startActivity(intent);
        finishActivity();
    }

    protected void getGoodCognition(){
        String requestUrl = WebConstant.SERVER_URL + "/getGoodCognition";
        RequestParams params = new RequestParams();
        params.add("emdrRecordId",emdrRecordId);

        NetworkProgress.show(this);
        AppUtils.newHttpClient().get(requestUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                NetworkProgress.dismiss();
                AppUtils.Toast(BodyScan.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                Gson gson = AppUtils.newGson();
                StringResponse gsonResponse = gson.fromJson(responseString, StringResponse.class);
                if(gsonResponse.code.equals(WebConstant.SERVER_SUCCESS)){
                    String dataStr = "请闭上你的眼睛，想着原来那个记忆和“" + gsonResponse.data + "”，然后注意你身体的各个部位，从你的头部开始，然后向下，一直到脚跟。";
                    titleTextView.setText(dataStr);
                }else{
                    AppUtils.Toast(BodyScan.this, gsonResponse.msg);
                }
            }
        });
    }

    /**
     * Back never closes the screen directly; the user must confirm in the dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Playback is not paused while this dialog is open. Continue only dismisses it, and since it
     * is cancelable, tapping outside or pressing back does the same; the other button leaves
     * through finishActivity.
     */
    protected void showExitDialog(){
        final Dialog dialog = new Dialog(BodyScan.this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = dialog.findViewById(R.id.cancelButton);
        TextView showTextView = dialog.findViewById(R.id.showText);
        TextView negativeTextView = dialog.findViewById(R.id.negativeText);
        TextView positiveTextView = dialog.findViewById(R.id.positiveText);
        showTextView.setText("确定退出吗？退出后进度将不会被保留。");
        negativeTextView.setText("我想退出");
        positiveTextView.setText("继续练习");
        continueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }
        );
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finishActivity();
                    }
                }
        );
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Callbacks are detached first so the state changes caused by stop and release do not reach
     * this closing screen. The isReleased check skips stopping a player that is already released.
     */
    protected void finishActivity(){
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
        if(!PlayManager.getInstance(this).isReleased()){
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        this.finish();
    }

    /**
     * Covers destruction by the system; here the player is only detached, not stopped or released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
    }

    /**
     * Shown for a player error and for a failed title request; the retry branch picks the track
     * from isTitleAudioListened and titleAudioUrl.
     */
    protected void showErrorDialog(){

        final Dialog dialog = new Dialog(BodyScan.this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = dialog.findViewById(R.id.cancelButton);
        TextView titleView = dialog.findViewById(R.id.titleTextView);
        TextView showTextView = dialog.findViewById(R.id.showText);
        TextView negativeTextView = dialog.findViewById(R.id.negativeText);
        TextView positiveTextView = dialog.findViewById(R.id.positiveText);
        titleView.setText("网络异常");
        showTextView.setText("网络不给力，检查网络再试试。");
        negativeTextView.setText("退出练习");
        positiveTextView.setText("重新加载");
        continueButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A retry streams again the track that failed, skipping the local-file
                        // check: the title audio until it has been heard, then mediaUrl. A title
                        // that never arrived is asked for again.
                        if (!isTitleAudioListened && TextUtils.isEmpty(titleAudioUrl)) {
                            getTitleAudioUrl();
                        } else {
                            Bundle bundle = new Bundle();
                            Song song = new Song(bundle);
                            song.setPath(isTitleAudioListened ? mediaUrl : titleAudioUrl);
                            PlayManager.getInstance(BodyScan.this).dispatch(song, TAG);
                        }
                        dialog.dismiss();
                    }
                }
        );
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finishActivity();
                    }
                }
        );
        // Not cancelable, so the user must choose either retry or exit.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Asks the server for the bodyScanListen title for this record. On a success code it shows the
     * returned title, stores its audio URL and plays it from the cache or by streaming, as getData
     * does. A non-success code changes nothing and plays no audio; only a failed request opens the
     * error dialog.
     */
    protected void getTitleAudioUrl(){
        String requestUrl = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", "bodyScanListen");
        params.add("emdrRecordId", emdrRecordId);
        AppUtils.newHttpClient().get(requestUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure the network dialog offers to ask again or to leave.
                Log.d(TAG, "获取引导音频失败" + responseString);
                showErrorDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看获取引导页的返回" + responseString);
                Gson gson = AppUtils.newGson();
                ServerResponse response = gson.fromJson(responseString, ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(response.code)) {
                    // This local titleStr hides the field of the same name, so only the view is
                    // updated, not the field.
                    String titleStr = response.data.getTitleStr();
                    titleTextView.setText(titleStr);
                    // Stored before playback so that a later retry streams this URL instead of
                    // requesting it again.
                    titleAudioUrl = response.data.getTitleAudioUrl();

                    String fileName;
                    HttpFileUtil http;
                    DataBaseUtil db;

                    // Same cache-name flags as getData and onPlayStateChanged, so all three find
                    // the same file.
                    fileName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    http = new HttpFileUtil();
                    db = new DataBaseUtil();
                    if (AppUtils.checkFiles(fileName) && db.queryMusic(BodyScan.this, fileName)){
                        Log.d(TAG, "播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + fileName);
                        PlayManager.getInstance(BodyScan.this).dispatch(song, TAG);
                    }else{
                        Log.d(TAG, "在线播放");
                        http.downloadFile(BodyScan.this, titleAudioUrl, fileName);
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        PlayManager.getInstance(BodyScan.this).dispatch(song, TAG);
                    }
                }
            }
        });
    }
}
