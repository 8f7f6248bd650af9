/*
 * A screen in a guided exercise flow that shows a question about the positive cognition chosen
 * earlier, plays a spoken version of it and sends the user either back to edit it or on to the
 * next step. onCreate reads the record id, question text and audio URL from the launching Intent;
 * when no audio URL came with it, getTitleAudioUrl fetches both text and URL from the server.
 * Audio goes through the shared PlayManager, which this activity registers with and whose state
 * callbacks start playback. Every exit path, including both buttons and the exit dialog, goes
 * through finishActivity, which stops and releases the player before finishing.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ConfirmGoodCognition extends Activity implements PlayManager.Callback {
    String TAG = "ConfirmGoodCognition";
    TextView question;
    Button yes;
    Button no;
    ImageView close;
    /**
     * Overwritten in getData by the Intent extra, which is null if the caller set none; it is
     * forwarded to the next screens and sent with the server requests.
     */
    String emdrRecordId = "";
    /**
     * Remote address of the question audio; after getTitleAudioUrl succeeds it holds the server's
     * value instead of the Intent's.
     */
    String titleAudioUrl = "";
    String titleStr = "";
    Song song;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is visible, so a long audio prompt isn't cut
        // off by the screen timing out.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.stable_question_activity);
        // Views must be bound before getData, which writes into question and may start audio right
        // away.
        initView();
        // Registered before getData dispatches a song, so the state changes of that song reach
        // onPlayStateChanged.
        PlayManager.getInstance(this).registerCallback(this);
        getData();
        yes.setText("修改");
        no.setText("下一步");
        // The first button returns to CognitionPage to change the cognition; the extra
        // fromImplantation tells that page it was opened from this step.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConfirmGoodCognition.this, CognitionPage.class);
                Log.d(TAG,"看看传没传id" +emdrRecordId);
                intent.putExtra("emdrRecordId",emdrRecordId);
                intent.putExtra("fromImplantation",true);
                startActivity(intent);
                finishActivity();
            }
        });
        // The second button moves on to ConfirmGoodCognitionLevel, passing only the record id.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ConfirmGoodCognition.this,ConfirmGoodCognitionLevel.class);
                intent.putExtra("emdrRecordId",emdrRecordId);
                startActivity(intent);
                finishActivity();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
    }

    protected void initView(){
        question = (TextView) findViewById(R.id.question);
        yes = (Button) findViewById(R.id.positiveButton);
        no = (Button) findViewById(R.id.negativeButton);
        close = (ImageView) findViewById(R.id.close);
    }

    protected void getData(){
        Intent intent = getIntent();
        if(intent != null){
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
        }

        // Without a title from the Intent, the question keeps the layout's text until a server
        // reply replaces it.
        if(titleStr != null && !TextUtils.isEmpty(titleStr)){
            question.setText(titleStr);
        }

        if(titleAudioUrl != null && !TextUtils.isEmpty(titleAudioUrl)) {
            //先判断这段语音是否存在本地
            String urlName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil httpFileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil = new DataBaseUtil();
            // Local playback needs both the cached file and its database entry; if either is
            // missing, the branch below starts a download and at the same time streams from the
            // remote URL.
            if (AppUtils.checkFiles(urlName) && dataBaseUtil.queryMusic(ConfirmGoodCognition.this, urlName)) {
                Log.d(TAG, "播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + urlName);
                PlayManager.getInstance(ConfirmGoodCognition.this).dispatch(song, TAG);
            } else {
                Log.d(TAG, "在线播放");
                httpFileUtil.downloadFile(ConfirmGoodCognition.this, titleAudioUrl, urlName);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(ConfirmGoodCognition.this).dispatch(song, TAG);
            }
        }else{
            // Only reached when the Intent brought no audio URL; the server then supplies both the
            // question text and the audio.
            getTitleAudioUrl();
        }
    }

    /**
     * Asks the server for the cognition text of this record and builds the question around it; the
     * progress indicator is dismissed on both success and failure.
     */
    protected void getGoodCognition() {
        String url = WebConstant.SERVER_URL+"/getGoodCognition";
        final RequestParams params = new RequestParams();
        params.add("emdrRecordId",emdrRecordId);
        NetworkProgress.show(ConfirmGoodCognition.this);
        AppUtils.newHttpClient().get(url,params ,new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                NetworkProgress.dismiss();
                AppUtils.Toast(ConfirmGoodCognition.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                StringResponse response = AppUtils.newGson().fromJson(responseString, StringResponse.class);
                // A non-success code shows the server's own message instead of changing the
                // question.
                if(response.code.equals(WebConstant.SERVER_SUCCESS)){
                    String str = "当你想到最初那件事时，你刚才选择的正性认知“" + response.data + "”，仍旧合适吗？";
                    question.setText(str);
                }else{
                    AppUtils.Toast(ConfirmGoodCognition.this,response.msg);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Builds a full-screen confirmation: the continue button only closes the dialog, while the
     * cancel button closes it and leaves the screen through finishActivity.
     */
    protected void showExitDialog(){
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout) dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView) dialog.findViewById(R.id.showText);
        TextView negativeText = (TextView) dialog.findViewById(R.id.negativeText);
        TextView positiveText = (TextView) dialog.findViewById(R.id.positiveText);
        String msg = "确定退出吗？退出后进度将不会被保留。";
        showText.setText(msg);
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finishActivity();
            }
        });
        // Being cancelable, back or a tap outside closes the dialog the same way as the continue
        // button.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Unregistering first means the stop and release that follow aren't reported to this activity;
     * the isReleased check avoids stopping a player that has already been released.
     */
    protected void finishActivity(){
        PlayManager.getInstance(this).unregisterCallback(ConfirmGoodCognition.this);
        if (!PlayManager.getInstance(this).isReleased()){
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        // Only state 3 does any work, by calling startPlay on the dispatched song; states 4, 8 and
        // -1 are only logged, and any other state is ignored.
        switch (state){
            case 4:
                Log.d("tag", "开始播放");
                break;
            case 3:
                PlayManager.getInstance(this).startPlay();
                break;
            case 8:
                Log.d("tag", "播放器清除");
                break;
            case -1:
                Log.d("tag", "播放出错");
                break;
        }
    }

    @Override
    public void onShutdown() {

    }
    /**
     * Fetches the question text and audio URL for this step, keyed by a fixed title type and the
     * record id, then uses the same local-or-remote choice as getData.
     */
    protected void getTitleAudioUrl(){
        String url = WebConstant.SERVER_URL+"/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType","confirmGoodCognition");
        params.add("emdrRecordId",emdrRecordId);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request is told with a toast. The question keeps whatever text it
                // already had, and no audio plays.
                Log.d(TAG,"获取引导音频失败" + responseString);
                AppUtils.Toast(ConfirmGoodCognition.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG,"查看获取引导页的返回" + responseString);
                ServerResponse response = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                // A reply whose code is not success changes nothing and shows no message.
                if(WebConstant.SERVER_SUCCESS.equals(response.code)){
                    // This local titleStr shadows the field, so the field keeps the Intent's value
                    // while the view shows the server's text.
                    String titleStr = response.data.getTitleStr();
                    question.setText(titleStr);
                    titleAudioUrl = response.data.getTitleAudioUrl();
                    //先判断这段语音是否存在本地
                    String urlName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    // Same check as in getData: play the cached file only if it exists and has a
                    // database entry, otherwise download it for later and stream it now.
                    if(AppUtils.checkFiles(urlName)&&dataBaseUtil.queryMusic(ConfirmGoodCognition.this,urlName)){
                        Log.d(TAG,"播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + urlName);
                        PlayManager.getInstance(ConfirmGoodCognition.this).dispatch(song,TAG);
                    }else {
                        Log.d(TAG, "在线播放");
                        httpFileUtil.downloadFile(ConfirmGoodCognition.this, titleAudioUrl, urlName);
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        PlayManager.getInstance(ConfirmGoodCognition.this).dispatch(song,TAG);
                    }
                }
            }
        });
    }
}
