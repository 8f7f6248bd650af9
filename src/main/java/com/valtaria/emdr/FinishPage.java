/*
 * Ends a session with a closing title and its guidance audio. It reads the conclusion text and
 * abnormal flags from the intent, turns them into a title type, and asks the server for that
 * title's text and audio URL. On success it shows the text, then plays the audio from a local copy
 * when one is recorded, or streams it while a download starts. Playback moves forward through
 * PlayManager callbacks, which are registered before the request is sent. The close button, the
 * finish button and back all leave through finishActivity.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.constant.ServerResponse;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpFileUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class FinishPage extends Activity implements PlayManager.Callback {
    ImageView close;
    Button finishButton;
    TextView conclusionTextView;
    /**
     * Sent with the title request. It stays empty when the intent is null and becomes null when
     * the extra is missing.
     */
    String emdrRecordId = "";
    String TAG = "FINISH_PAGE";
    boolean isAbNormal = false;  //是否异动
    String abNormalType = "";  //异动的类型
    ImageView titleImage;

    String titleAudioUrl = "";
    String titleStr = "";
    Song song; //音频播放的实体类

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is visible, so the screen does not lock during
        // the closing audio.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_finish_activity);
        initView();
        getData();
        // Registered before the title request is sent, so the prepared and started states of the
        // title audio reach onPlayStateChanged. finishActivity or onDestroy removes it.
        PlayManager.getInstance(this).registerCallback(this);

        Intent intent = getIntent();
        if (intent != null) {
            // This text is shown at once and is replaced by the server's title text if the title
            // request succeeds.
            String result = intent.getStringExtra("conclusionText");
            isAbNormal = intent.getBooleanExtra("isAbNormal", false);
            abNormalType = intent.getStringExtra("abNormalType");
            if (!TextUtils.isEmpty(result)) {
                conclusionTextView.setText(result);
            }
        }

        // Type mapping: abNormalType "LIFE" gives "stabilityLifeAbnormal", any other non-empty
        // value gives "worryLevelAbnormal", and a null or empty value keeps "abnormal".
        if (isAbNormal) {  //代表被试有异动
            titleImage.setImageResource(R.drawable.emdr_finish_abnormal_img);
            String flag = "abnormal"; //提示语言的type标志位

            // getStringExtra returns null when the extra is absent, so null is checked before the
            // string is compared.
            if (abNormalType!=null && !TextUtils.isEmpty(abNormalType)) {
                if ("LIFE".equals(abNormalType)) {
                    flag = "stabilityLifeAbnormal";
                }else {
                    flag = "worryLevelAbnormal";
                }
            }
            getTitleAudioUrl(flag); //获取引导音频之后，播放引导文字的音频
        }else {
            // A normal result requests the same "abnormal" type, but the title image keeps what
            // the layout gives it.
            getTitleAudioUrl("abnormal");
        }

        //关闭按钮
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finishActivity();
            }
        });

        //完成按钮
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

    }

    protected void initView() {
        close = (ImageView) findViewById(R.id.close);
        finishButton = (Button) findViewById(R.id.finishButton);
        conclusionTextView = (TextView) findViewById(R.id.resultText);
        titleImage = findViewById(R.id.titleImage);
    }

    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
        }
    }
    @Override
    public void onPlayStateChanged(int state, Song song) {
        switch (state) {
            case -1: //播放出错

                Log.d("tag", "播放出错");
                break;
            case 3: //播放准备完成
                // dispatch only prepares the track. Audio starts when the player reports state 3
                // and this call is made, so the callback must be registered first.
                PlayManager.getInstance(this).startPlay();
                break;
            case 4: //播放准备完成后，即可开始播放音频

                Log.d("tag", "开始播放");
                break;
            case 8: //播放器清除
                Log.d("tag", "播放器清除");
                break;
        }
    }

    @Override
    public void onShutdown() {

    }

    /**
     * The callback is removed first, so the state changes caused by stop and release are not
     * delivered back here. The isReleased check keeps stop and release from running on a player
     * that is already released.
     */
    protected void finishActivity() {
        PlayManager.getInstance(this).unregisterCallback(this);
        if (!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a page destroyed without finishActivity. This path only removes the callback and
        // does not stop the audio.
        PlayManager.getInstance(this).unregisterCallback(this);
    }

    @Override
    public void onBackPressed() {
        // Back leaves as the close and finish buttons do, so the closing audio stops with the page.
        finishActivity();
    }

    //获取异动之后的引导音频语
    protected void getTitleAudioUrl(String type) {
        // The GET runs asynchronously. Views and the player change only inside the handler, and a
        // failure is only logged, so the intent's conclusion text stays on screen.
        String url = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", type);
        params.add("emdrRecordId", emdrRecordId);
        Log.d(TAG, "看看发送的type" + type);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.d(TAG, "获取引导音频失败" + response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.d(TAG,"查看获取引导页的返回" + response);
               ServerResponse res = AppUtils.newGson().fromJson(response, ServerResponse.class);
                // The constant is on the left, so a null code simply fails the test.
                if (WebConstant.SERVER_SUCCESS.equals(res.code)) {
                    String titleStr = res.data.getTitleStr();
                    conclusionTextView.setText(titleStr);
                    titleAudioUrl = res.data.getTitleAudioUrl();
                    // URL-safe Base64 with NO_WRAP gives one line with '-' and '_' in place of '+'
                    // and '/', so the key has no path separator. The same key is the local file
                    // name and the database lookup value.
                    final String editeAudioUrl = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    // Local playback needs both checks to pass. In that case the path is
                    // LOCAL_MUSIC_FILE_PATH followed by the key.
                    if (AppUtils.checkFiles(editeAudioUrl) && dataBaseUtil.queryMusic(FinishPage.this, editeAudioUrl)) { //判断是否在数据库中記錄該文件
                        Log.d(TAG, "播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + editeAudioUrl);
                        PlayManager.getInstance(FinishPage.this).dispatch(song, TAG);

                    }else {
                        Log.d(TAG, "在线播放");
                       // The download is handed the same key that the local check looks for.
                       // Playback meanwhile streams straight from the remote URL.
                       httpFileUtil.downloadFile(FinishPage.this, titleAudioUrl, editeAudioUrl);
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        PlayManager.getInstance(FinishPage.this).dispatch(song, TAG);
                    }
                }
            }
        });
    }
}
