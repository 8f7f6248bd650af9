/*
 * Shows one yes/no question in the EMDR flow. The question and the next screen are chosen by the
 * filedValue extra. onCreate reads the record id, filedValue and media URL from the intent, shows
 * fallback question text, and asks the server for title text and guide audio. The audio plays from
 * the local cache when both the file and its database row exist; otherwise it streams while a
 * download starts. Each answer is posted to one of two endpoints, and the reply picks the next
 * activity. The screen's own exits go through finishActivity, which detaches from the shared
 * PlayManager and releases it.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Implements PlayManager.Callback so it receives the player's state changes, which is how the
 * guide audio gets started.
 */
public class AbNormalQuestion extends Activity implements PlayManager.Callback{
    String TAG = "AbNoramlQuestion";
    /**
     * Sent with every request this screen makes.
     */
    String emdrRecordId = "";
    /**
     * Chooses the question text, the title type, the answer endpoint and the next screen.
     */
    String filedValue = "";
    String mediaUrl = "";
    TextView question;
    Button yes;
    Button no;
    ImageView close;
    /**
     * The last answer given, kept so the error dialog's reload can resend it.
     */
    String value = "";
    String titleAudioUrl = "";
    Song song;
    String titleStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_question_blue_activity);
        initView();
        // Registered before any audio is dispatched, so the loaded state reaches
        // onPlayStateChanged.
        PlayManager.getInstance(this).registerCallback(this);
        Intent intent = getIntent();
        if(null!=intent){
            // A missing extra yields null and overwrites the empty-string defaults.
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            filedValue = intent.getStringExtra("filedValue");
            mediaUrl = intent.getStringExtra("mediaUrl");
        }
        //设置问题和播放音频
        if("goodLevel".equals(filedValue)){
            question.setText("请问你是否有什么原因让你的正性可信度到不了7？");
            yes.setText("有");
            no.setText("没有");
            getTitleAudioUrl("implantationReason");
        }else if("worryLevel".equals(filedValue)){
            question.setText("请问你是否有什么原因让你的困扰度到不了0？");
            yes.setText("有");
            no.setText("没有");
            getTitleAudioUrl("desenReason");
        }else if("worryReason".equals(filedValue)){
            question.setText("请问你是否坚信未来你的困扰度可以到0？");
            yes.setText("相信");
            no.setText("不相信");
            getTitleAudioUrl("desenBelieve");
        }else{
            question.setText("你是否坚信未来你的正性可信度可以到7？");
            yes.setText("相信");
            no.setText("不相信");
            getTitleAudioUrl("implantationBelieve");
        }
        //点击下一步
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                value = "1";
                // Both buttons store their answer first, so a retry after a network error sends
                // the same one.
                nextStep("1");
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                value = "0";
                nextStep("0");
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
     *初始化页面
     */
    protected void initView(){
        question = (TextView)findViewById(R.id.question);
        yes = (Button)findViewById(R.id.positiveButton);
        no = (Button)findViewById(R.id.negativeButton);
        close = (ImageView)findViewById(R.id.close);
    }

    /**
     * 下一步操作
     */
    protected void nextStep(String value){
        // goodLevel and worryLevel ask whether there is a reason and post to /near/hasReason.
        // Every other field value asks about belief and posts to /near/believe.
        if(!"goodLevel".equals(filedValue) && !"worryLevel".equals(filedValue)){
            String url = WebConstant.SERVER_URL+"/near/believe";
            RequestParams params = new RequestParams();
            params.add("answer",value);
            params.add("emdrRecordId",emdrRecordId);
            // Both callbacks dismiss this progress view before doing anything else.
            NetworkProgress.show(this,"网络访问中");
            AsyncHttpClient client =  AppUtils.newHttpClient();
            client.post(url,params,new TextHttpResponseHandler(){
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    NetworkProgress.dismiss();
                    AppUtils.Toast(AbNormalQuestion.this,WebConstant.NETWORK_ERROR);
                    // On failure, a retry dialog appears. A non-success code in a received reply
                    // only shows the server message and leaves the user on this screen.
                    showErrorDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d(TAG,"查看返回信息"+responseString);
                    NetworkProgress.dismiss();
                    ServerResponse serverResponse = AppUtils.newGson().fromJson(responseString,ServerResponse.class);
                    if(WebConstant.SERVER_SUCCESS.equals(serverResponse.code)){
                        // An abnormalFinished of "1" ends the session early, whatever the field
                        // value. RecordPage opens with filedValue endFeel and isAbNormal true.
                        if(WebConstant.EMDR_FINISH_FLAG.equals(serverResponse.data.abnormalFinished)){
                            Intent intent = new Intent(AbNormalQuestion.this,RecordPage.class);
                            intent.putExtra("emdrRecordId",emdrRecordId);
                            intent.putExtra("filedValue","endFeel");
                            intent.putExtra("isAbNormal",true);
                            startActivity(intent);
                            finishActivity();
                        }else if("worryReason".equals(filedValue)){
                            Intent intent = new Intent(AbNormalQuestion.this,ConfirmGoodCognition.class);
                            intent.putExtra("emdrRecordId",emdrRecordId);
                            startActivity(intent);
                            finishActivity();
                        }else{
                            Intent intent = new Intent(AbNormalQuestion.this,BodyScan.class);
                            intent.putExtra("emdrRecordId",emdrRecordId);
                            intent.putExtra("mediaUrl",mediaUrl);
                            startActivity(intent);
                            finishActivity();
                        }
                    }else{
                        AppUtils.Toast(AbNormalQuestion.this,serverResponse.msg);
                    }
                }
            });
        }else{
            String url = WebConstant.SERVER_URL+"/near/hasReason";
            RequestParams params = new RequestParams();
            params.add("answer",value);
            params.add("emdrRecordId",emdrRecordId);
            NetworkProgress.show(this,"网络访问中");
            AsyncHttpClient client = AppUtils.newHttpClient();
            client.post(url,params,new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    NetworkProgress.dismiss();
                    AppUtils.Toast(AbNormalQuestion.this,WebConstant.NETWORK_ERROR);
                    showErrorDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d(TAG,"查看返回信息"+responseString);
                    NetworkProgress.dismiss();
                    ServerResponse serverResponse = AppUtils.newGson().fromJson(responseString,ServerResponse.class);
                    if(WebConstant.SERVER_SUCCESS.equals(serverResponse.code)){
                        if(WebConstant.EMDR_FINISH_FLAG.equals(serverResponse.data.abnormalFinished)){
                            Intent intent = new Intent(AbNormalQuestion.this,RecordPage.class);
                            intent.putExtra("emdrRecordId",emdrRecordId);
                            intent.putExtra("filedValue","endFeel");
                            intent.putExtra("isAbNormal",true);
                            startActivity(intent);
                            finishActivity();
                        }else{
                            // Example: filedValue worryLevel, answer "0", reply code "0",
                            // abnormalFinished not "1". AbNormalReason opens with filedValue
                            // worryReason, so the next screen of this kind takes the worryReason
                            // belief branch.
                            Intent intent = new Intent(AbNormalQuestion.this,AbNormalReason.class);
                            intent.putExtra("emdrRecordId",emdrRecordId);
                            //当是goodLevel时，回填的是goodReason
                            if("worryLevel".equals(filedValue)){
                                intent.putExtra("filedValue","worryReason");
                            }else{
                                intent.putExtra("filedValue","goodReason");
                            }
                            intent.putExtra("mediaUrl",mediaUrl);
                            startActivity(intent);
                            finishActivity();
                        }
                    }else{
                        AppUtils.Toast(AbNormalQuestion.this,serverResponse.msg);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        showExitDialog();
    }

    /**
     * 展示确认退出会话框
     */
    protected void showExitDialog(){
        final Dialog exitDialog = new Dialog(this,R.style.Dialog_Fullscreen);
        exitDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout)exitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout)exitDialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView)exitDialog.findViewById(R.id.showText);
        TextView negativeText = (TextView)exitDialog.findViewById(R.id.negativeText);
        TextView positiveText = (TextView)exitDialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");
        // Continue only dismisses the dialog. Cancel also leaves through finishActivity, so the
        // player is stopped and released.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finishActivity();
            }
        });
        // Cancelable, so Back just closes the dialog and the user stays.
        exitDialog.setCancelable(true);
        exitDialog.show();
    }

    /**
     * 关闭当前Activity
     */
    protected void finishActivity(){
        // Callbacks are removed before stop and release, so player state changes caused by them
        // aren't handled here. The isReleased check keeps a released player from being stopped and
        // released again.
        PlayManager.getInstance(this).unregisterCallback(this);
        if(!PlayManager.getInstance(AbNormalQuestion.this).isReleased()){
            PlayManager.getInstance(AbNormalQuestion.this).stop();
            PlayManager.getInstance(AbNormalQuestion.this).release();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters again for destruction that didn't pass through finishActivity; the player
        // isn't released on that path.
        PlayManager.getInstance(this).unregisterCallback(this);
    }

    @Override
    public void onShutdown() {

    }

    /**
     * Shown when an answer post fails. It can't be cancelled, so the user must choose between
     * resending and quitting.
     */
    protected void showErrorDialog(){
        final Dialog errorDialog = new Dialog(this,R.style.Dialog_Fullscreen);
        errorDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout)errorDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout)errorDialog.findViewById(R.id.cancelButton);
        TextView titleText = (TextView)errorDialog.findViewById(R.id.titleTextView);
        TextView showText = (TextView)errorDialog.findViewById(R.id.showText);
        TextView negativeText = (TextView)errorDialog.findViewById(R.id.negativeText);
        TextView positiveText = (TextView)errorDialog.findViewById(R.id.positiveText);
        titleText.setText("网络异常");
        showText.setText("网络不给力，检查网络再试试。");
        negativeText.setText("退出练习");
        positiveText.setText("重新加载");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends the stored answer. filedValue is unchanged, so the same endpoint is hit
                // and a new progress view is shown.
                nextStep(value);
                errorDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                finishActivity();
            }
        });
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        // States not listed here are ignored.
        switch (state){
            case 4:
                //开始播放
                Log.d("tag","开始播放");
                break;
            case 8:
                //播放器清除
                Log.d("tag","播放器清除");
                break;
            case -1:
                //播放错误
                Log.d("tag","播放出错");
                break;
            case 3:
                // This is the class's only startPlay call, so playback begins once the player
                // reports it has loaded.
                PlayManager.getInstance(this).startPlay();//播放器加载完成开始播放
                break;
        }
    }

    /**
     * 进入页面获取音频文件接口
     */
    protected void getTitleAudioUrl(String titleType){
        String url = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", titleType);
        params.add("emdrRecordId", emdrRecordId);
        AsyncHttpClient client =  AppUtils.newHttpClient();
        client.get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG,"获取引导音频失败"+responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG,"查看获取引导页的返回"+responseString);
                ServerResponse serverResponse = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if(WebConstant.SERVER_SUCCESS.equals(serverResponse.code)){
                    String titleStr = serverResponse.data.getTitleStr();
                    question.setText(titleStr);
                    titleAudioUrl = serverResponse.data.getTitleAudioUrl();
                    // The Base64 of the URL serves as both the cache file name and the database
                    // key, so every lookup must build the key the same way.
                    byte[] data = titleAudioUrl.getBytes();
                    // URL_SAFE uses - and _ in place of + and /, so the name never contains a path
                    // separator. NO_WRAP drops the line breaks the default flags insert, which
                    // keeps it a single file name.
                    String encodeUrl = Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    // The file check runs first, so the database is opened only when the file
                    // exists. Both checks must pass to play locally.
                    if(AppUtils.checkFiles(encodeUrl) && dataBaseUtil.queryMusic(AbNormalQuestion.this,encodeUrl)){
                        //本地播放
                        Log.d(TAG,"播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH+encodeUrl);
                        PlayManager.getInstance(AbNormalQuestion.this).dispatch(song,TAG);
                    }else{
                        //在线播放
                        Log.d(TAG,"在线播放");
                        // The download is given the remote URL and the encoded name, the same name
                        // the local check looks for, while playback uses the remote URL meanwhile.
                        httpFileUtil.downloadFile(AbNormalQuestion.this,titleAudioUrl,encodeUrl);
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        song.setTitle("引导音频");
                        PlayManager.getInstance(AbNormalQuestion.this).dispatch(song,"123");
                    }
                }
            }
        });
    }
}
