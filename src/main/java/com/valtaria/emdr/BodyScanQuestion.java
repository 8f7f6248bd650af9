/*
 * Shows one yes/no body-scan question, plays its guide audio, and sends the answer to the server
 * to decide the next screen. The title and audio URL come from the intent extras; if there is no
 * audio URL, both are fetched from the server instead. Audio plays from a local file when both the
 * file and its database row exist; otherwise it streams the URL and downloads it in the
 * background. The answer is posted with emdrRecordId, and the reply opens RecordPage,
 * ImplantationPage or another BodyScan. The shared PlayManager is stopped and released in
 * finishActivity before this screen closes.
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
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * As a PlayManager.Callback the activity receives player state changes, so the registration in
 * onCreate must be matched by unregisterCallback in finishActivity or onDestroy.
 */
public class BodyScanQuestion extends Activity implements PlayManager.Callback {

    TextView question;
    Button yes;
    Button no;
    ImageView close;
    /**
     * Session record id taken from the intent; it is sent with both the answer post and the title
     * request, and stays null if the extra is absent.
     */
    String emdrRecordId;
    String TAG = "BodyScan_Question";
    /**
     * Starts empty, but the intent read can replace it with null, so the check below treats null
     * and empty alike and falls back to the server request.
     */
    String titleAudioUrl = "";
    String titleStr = "";
    /**
     * Holds the track most recently dispatched to the player; each dispatch replaces it.
     */
    Song song;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the guide audio plays and the user reads the question.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_question_blue_activity);
        // Must run before the title check below, because initView writes the default prompt that
        // an intent title then overrides.
        initView();
        // Registered before any dispatch so the state 3 callback reaches onPlayStateChanged and
        // starts playback.
        PlayManager.getInstance(this).registerCallback(this);   //将当前activity添加到观察者中
        Intent data = getIntent();
        if (data != null) {
            emdrRecordId = data.getStringExtra("emdrRecordId");
            titleAudioUrl = data.getStringExtra("titleAudioUrl");
            titleStr = data.getStringExtra("titleStr");
        }
        if (titleStr!=null && !TextUtils.isEmpty(titleStr)) {
            question.setText(titleStr);
        }
        if (titleAudioUrl!=null && !TextUtils.isEmpty(titleAudioUrl)) {
            // The cache key is the URL-safe, unwrapped Base64 of the URL, so the same URL always
            // gives the same key. The download call and the local path both use it, so changing
            // the encoding would leave earlier cached files and database rows unmatched.
            String fileName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil httpFileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil = new DataBaseUtil();
            // Both conditions are required: a file on disk without its database row, or a row
            // without the file, takes the streaming branch.
            if (AppUtils.checkFiles(fileName) && dataBaseUtil.queryMusic(this,fileName)) {
                //本地文件存在并且数据库有，播放本地文件
                Log.d(TAG, "播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH+fileName);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }else{
                //本地没文件，播放在线音乐，并且下载
                Log.d(TAG, "在线播放");
                // The download runs alongside streaming, so a later visit with the same URL finds
                // the cached file and takes the local branch.
                httpFileUtil.downloadFile(this,titleAudioUrl,fileName);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }

        }else{
            // With no audio URL, the title and audio both come from the server; until a reply
            // arrives, the question keeps its intent or default text.
            getTitleAudioUrl();
        }


        // Yes sends answer "1" and no sends "0"; the server's reply, not the answer itself, picks
        // the next screen.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调到下一个问题
                getNextQuestion("1");
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNextQuestion("0");
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }

    /**
     * 初始化view元素
     */
    protected void initView() {
        question = findViewById(R.id.question);
        yes = findViewById(R.id.positiveButton);
        no = findViewById(R.id.negativeButton);
        close = findViewById(R.id.close);

        // Default prompt and button labels; the intent title or the server title may replace the
        // prompt afterwards.
        question.setText("在刚才扫描的过程中，你是否有任何地方感到紧张、压力或者不寻常？");
        yes.setText("有");
        no.setText("没有");
    }

    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
        }
    }

    /**
     * 跳转到下一个问题
     */
    protected void getNextQuestion(final String flag) {
        RequestParams rp = new RequestParams();
        rp.add("answer", flag);
        rp.add("emdrRecordId", emdrRecordId);
        String url = WebConstant.SERVER_URL + "/bodyScan";
        // The progress indicator is dismissed in both callbacks, before the response is parsed.
        NetworkProgress.show(this, "网络访问中");       //网络请求等待
        AppUtils.newHttpClient().post(url, rp, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                NetworkProgress.dismiss();
                AppUtils.Toast(BodyScanQuestion.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看返回信息" + responseString);
                NetworkProgress.dismiss();
                // The server reply is parsed with Gson and checked against the success code before
                // any branch reads body.data.
                ServerResponse body = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if (body.code.equals(WebConstant.SERVER_SUCCESS)) {
                    // The abnormal flag is tested first, so it wins even when finishFlag is also
                    // set; RecordPage then gets "endFeel" and isAbNormal true.
                    if (WebConstant.EMDR_FINISH_FLAG.equals(body.data.abnormalFinished)) {
                        Intent intent = new Intent(BodyScanQuestion.this, RecordPage.class);
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        intent.putExtra("filedValue", "endFeel");
                        intent.putExtra("isAbNormal", true);
                        startActivity(intent);
                        finishActivity();
                        return;
                    }
                    // When the body-scan stage is finished, ImplantationPage receives the next
                    // step's media, title and audio, plus "bodyScan" as the step it came from.
                    if (WebConstant.EMDR_FINISH_FLAG.equals(body.data.finishFlag)) {
                        //种植页面
                        Intent intent = new Intent(BodyScanQuestion.this, ImplantationPage.class);
                        intent.putExtra("emdrRecordId",emdrRecordId);
                        intent.putExtra("mediaUrl", body.data.getMediaUrl());
                        intent.putExtra("filedValue", "bodyScan"); //标识从哪个步骤过来的
                        intent.putExtra("titleAudioUrl", body.data.nextEMDRResult.titleAudioUrl);
                        intent.putExtra("titleStr", body.data.nextEMDRResult.titleStr);
                        startActivity(intent);
                        finishActivity();
                        return;
                    }
                    //身体扫描的下一个页面
                    Intent intent = new Intent(BodyScanQuestion.this, BodyScan.class);
                    intent.putExtra("emdrRecordId", emdrRecordId);
                    intent.putExtra("mediaUrl", body.data.getMediaUrl());
                    intent.putExtra("titleAudioUrl", body.data.nextEMDRResult.titleAudioUrl);
                    intent.putExtra("titleStr", body.data.nextEMDRResult.titleStr);
                    startActivity(intent);
                    // Going through finishActivity stops and releases the player, so the guide
                    // audio does not carry over into the next screen.
                    finishActivity();
                } else {
                    // On a non-success code the server message is shown; appending an empty string
                    // makes a null message display as "null" rather than fail.
                    AppUtils.Toast(BodyScanQuestion.this, body.msg + "");
                }
            }
        });
    }


    /**
     * 返回键弹出退出确认框
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }              //返回键重写逻辑

    /**
     * 退出确认弹窗
     */
    protected void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);

        RelativeLayout continueButton = dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = dialog.findViewById(R.id.cancelButton);
        TextView tips = dialog.findViewById(R.id.showText);
        TextView negative = dialog.findViewById(R.id.negativeText);
        TextView positive = dialog.findViewById(R.id.positiveText);

        tips.setText("确定退出吗？退出后进度将不会被保留。");
        negative.setText("我想退出");
        positive.setText("继续练习");
        // The continue button only closes the dialog and leaves the session running.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The cancel button closes the dialog and then runs finishActivity, which stops the audio
        // and ends the screen without saving progress.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishActivity();
            }
        });
        // Cancelable, so Back or an outside tap closes the dialog the same way the continue button
        // does.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Unregisters first and finishes last; the isReleased check skips stop and release when the
     * player has already been released.
     */
    protected void finishActivity() {
        PlayManager.getInstance(this).unregisterCallback(this); //删除当前activity从观察者列表中的存在
        if (!PlayManager.getInstance(this).isReleased()) {      //检查是否释放
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }//当前activity销毁

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits that bypass finishActivity, such as the system destroying the activity;
        // this path unregisters but does not stop or release the player.
        PlayManager.getInstance(this).unregisterCallback(this);
    }

    /**
     * Intentionally empty: nothing here reacts to a player shutdown.
     */
    @Override
    public void onShutdown() {

    }

    @Override
    public void onPlayStateChanged(int state, Song song) {

        // Only state 3 acts, by calling startPlay; states -1, 8 and 4 only log, and any other
        // state is ignored.
        switch (state) {
            case -1:
                Log.d("tag", "播放出错");
                break;
            case 8:
                Log.d("tag", "播放器清除");
                break;
            case 4:
                Log.d("tag", "开始播放");
                break;
            case 3:
                PlayManager.getInstance(this).startPlay();
                break;
        }
    }


    /**
     * Asks for the "bodyScan" title for this record; on failure it only logs, so the question
     * keeps its current text and no audio plays.
     */
    protected void getTitleAudioUrl() {
        String url = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", "bodyScan");
        params.add("emdrRecordId", emdrRecordId);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "获取引导音频失败" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看获取引导页的返回" + responseString);
                ServerResponse serverResponse = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                // On success the server title replaces the question, and the returned audio URL
                // goes through the same cache-or-stream choice as in onCreate.
                if (WebConstant.SERVER_SUCCESS.equals(serverResponse.code)) {
                    String title = serverResponse.data.getTitleStr();
                    question.setText(title);
                    // Stored in the field so the field and the cache key built next refer to the
                    // same URL.
                    titleAudioUrl = serverResponse.data.getTitleAudioUrl(); //在线音频文件
                    String fileName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    if (AppUtils.checkFiles(fileName) && dataBaseUtil.queryMusic(BodyScanQuestion.this,fileName)) {
                        //查询本地数据库是否有文件
                        Log.d(TAG, "播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH+fileName);
                        PlayManager.getInstance(BodyScanQuestion.this).dispatch(song,TAG);
                    }else{
                        //没有播放在线音乐，并且下载文件
                        Log.d(TAG, "在线播放");
                        httpFileUtil.downloadFile(BodyScanQuestion.this,titleAudioUrl,fileName);
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        PlayManager.getInstance(BodyScanQuestion.this).dispatch(song,TAG);
                    }

                }
            }
        });
    }
}
