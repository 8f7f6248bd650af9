/*
 * Runs one listening step of a guided exercise: it plays a guide audio clip first, then the main
 * track, and then opens FeelRecord. The guide URL and text come from the launching intent, or from
 * a GET request to the server when the intent carries no guide URL. A track is played from a local
 * file when one exists, named by the URL-safe Base64 of its URL and recorded in the database;
 * otherwise it is streamed while a download starts. The shared PlayManager drives the flow through
 * its state callback: it starts a prepared track, switches from the guide to the main track when
 * the guide completes, and starts the pulsing bar animation only for the main track. Errors, the
 * close button and the back button open dialogs that can retry playback or stop the player and
 * leave.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.constant.JumpPageFlag;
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
 * Both PlayManager callbacks are implemented, but only the state callback does any work; progress
 * reports are ignored.
 */
public class StimulatePage extends Activity implements PlayManager.Callback,PlayManager.ProgressCallback  {
    ImageView close;
    TextView titleTextView;
    /**
     * Five bars that stay invisible until the main track starts, when each one is shown by its own
     * looping fade-in.
     */
    RelativeLayout line1,line2,line3,line4,line5;
    /**
     * Sent with the guide request and passed on to the next page; it becomes null if the intent
     * has no such extra.
     */
    String emdrRecordId = "";
    String filedValue = "";
    String desensitizationType = "";
    /**
     * URL of the main track, dispatched when the guide completes; its Base64 form is also the name
     * of its cache file.
     */
    String mediaUrl= "";
    String TAG = "StimulatePage";
    String titleAudioUrl = "";
    String titleStr = "";
    /**
     * False while the guide plays and true once it has completed; it decides what the prepared,
     * completed and reload paths do.
     */
    boolean isTitleAudioListened = false;
    /**
     * Guide URL and text meant for the next page; here they are only forwarded in nextStep, never
     * played.
     */
    String nextTitleAudioUrl = "";
    String nextTitleStr = "";
    Song song;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole step, because the user listens without touching
        // the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.emdr_stimulate_activity);
        // Registration happens before getData, because getData may dispatch a track right away and
        // the prepared callback must reach this page to start it.
        PlayManager.getInstance(this).registerCallback(this);
        PlayManager.getInstance(this).registerProgressCallback(this);
        // The views must exist before getData writes the title text.
        initView();
        getData();
        // The close button and the back key both lead to the same exit confirmation.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

    }

    /**
     * Unregisters before stopping, so this page stops listening while the player is stopped and
     * released. Stop and release run only when the player reports it is not already released;
     * finish comes last.
     */
    protected void finishActivity(){
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
        if(PlayManager.getInstance(this).isReleased() == false) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters here as well, for a page destroyed without going through finishActivity, so
        // the shared PlayManager no longer holds this page as a callback.
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
    }
    protected void initView(){
        close = (ImageView) findViewById(R.id.close);
        titleTextView = (TextView) findViewById(R.id.titleText);
        line1 = (RelativeLayout) findViewById(R.id.line1);
        line2 = (RelativeLayout) findViewById(R.id.line2);
        line3 = (RelativeLayout) findViewById(R.id.line3);
        line4 = (RelativeLayout) findViewById(R.id.line4);
        line5 = (RelativeLayout) findViewById(R.id.line5);
        // The bars are hidden until setShowAnimation makes each one visible when its animation
        // starts.
        line1.setVisibility(View.INVISIBLE);
        line2.setVisibility(View.INVISIBLE);
        line3.setVisibility(View.INVISIBLE);
        line4.setVisibility(View.INVISIBLE);
        line5.setVisibility(View.INVISIBLE);

    }
    /**
     * Reads the session extras, then either plays the guide from the intent URL or asks the server
     * for it. Playback itself is started later, in onPlayStateChanged.
     */
    protected void getData(){
        Intent intent = getIntent();
        if(intent!=null){
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            desensitizationType = intent.getStringExtra("desensitizationType");
            mediaUrl = intent.getStringExtra("mediaUrl");
            boolean isFirst = intent.getBooleanExtra("isFirst",false);
            // A page that is not the first shows a "continue, listen carefully" prompt; a
            // non-empty titleStr below replaces it.
            if(!isFirst){
                titleTextView.setText("好，继续，请你仔细聆听耳机里的音频。");
            }
            Log.d(TAG,"查看传过来的url" + mediaUrl);
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
            nextTitleAudioUrl = intent.getStringExtra("nextTitleAudioUrl");
            nextTitleStr = intent.getStringExtra("nextTitleStr");
            Log.d(TAG,"看看有没有titleAudioURL=" + titleAudioUrl+"titleStr =" + titleStr);

        }
        if(titleAudioUrl!=null && !TextUtils.isEmpty(titleAudioUrl)){
            // URL-safe Base64 without line breaks yields a name with no '/', '+' or newline, so it
            // can serve as a file name under LOCAL_MUSIC_FILE_PATH; for example, a 30-byte URL
            // becomes a 40-character name.
            String urlNew = Base64.encodeToString(titleAudioUrl.getBytes(),Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil fileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil = new DataBaseUtil();
            // The local copy is used only when the file exists and the database also has an entry
            // for the same name.
            if(AppUtils.checkFiles(urlNew) && dataBaseUtil.queryMusic(this,urlNew)){
                Log.d(TAG,"播放了本地文件11");
                song =  new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH+urlNew);
                PlayManager.getInstance(StimulatePage.this).dispatch(song, TAG);
            }else {
                Log.d(TAG,"在线播放11");
                fileUtil.downloadFile(this,titleAudioUrl,urlNew);
                song =  new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(StimulatePage.this).dispatch(song, TAG);
            }
        }else{
            // With no guide URL, nothing plays until the server response arrives in
            // getTitleAudioUrl.
            getTitleAudioUrl();
        }

        if(TextUtils.isEmpty(desensitizationType)){
            // A missing type falls back to the page flag for FeelRecord; the value is only
            // forwarded in nextStep.
            desensitizationType = JumpPageFlag.toFeelRecord;
        }
        // A title text from the intent overrides both the layout text and the "continue" prompt.
        if(titleStr!=null && !TextUtils.isEmpty(titleStr)){
            titleTextView.setText(titleStr);
        }

    }

    protected void getMusicInfo(){
        String url = WebConstant.SERVER_URL+ "/desensitization";
        RequestParams params = new RequestParams();
        params.add("emdrRecordId",emdrRecordId);
        params.add("desensitizationType","FEEL");
        Log.d(TAG,"查看emdrId" + emdrRecordId + "col= "+filedValue);

        NetworkProgress.show(this);
        AppUtils.newHttpClient().post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                NetworkProgress.dismiss();
                Log.d(TAG,"查看有没有返回信息"+ responseString);
                Toast.makeText(StimulatePage.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                Log.d(TAG,"查看啊fanhuixinxi "+ responseString);
                Gson gson = AppUtils.newGson();
                ServerResponse serverResponse = gson.fromJson(responseString, ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(serverResponse.code)) {
                    desensitizationType = serverResponse.data.desensitizationType;
                    emdrRecordId = serverResponse.data.emdrRecordId;
                    mediaUrl = serverResponse.data.getMediaUrl();
                    if(!TextUtils.isEmpty(mediaUrl)){
                        mediaUrl = serverResponse.data.getMediaUrl();
                        Bundle bundle =  new Bundle();
                        Song song =  new Song(bundle);
                        song.setPath(mediaUrl);
                        PlayManager.getInstance(StimulatePage.this).dispatch(song, TAG);
                    }
                }else{
                    //如果返回code失败，就跳转到下张页面
                    nextStep();
                }

            }
        });
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        switch (state) {
            // A failed track opens the non-cancelable dialog whose Reload dispatches the same
            // track again.
            case -1://播放出错
                Log.d("tag","播放出错");
                showErrorDialog();
                break;
            case 1://初始化成功
                Log.d("tag","初始化成功");
                break;
            case 3://准备成功
                Log.d(TAG,"准备成功g");
                // Each dispatched track is started here once the player reports it is prepared.
                // The animation runs only for the main track, because the flag is already true by
                // the time that track is dispatched.
                PlayManager.getInstance(StimulatePage.this).startPlay();
                if(isTitleAudioListened){
                    startAnim();
                }

                break;
            case 4://开始播放
                Log.d("tag","开始播放");
                break;
            case 5://播放暂停
                Log.d("tag","播放暂停");
                break;
            case 6://播放停止
                Log.d("tag","播放停止");
                break;
            case 8://播放器清除
                Log.d("tag","播放器清除");
                break;
            case 7://播放完成
                // The first completion is always the guide: it sets the flag and queues mediaUrl.
                // The second completion is the main track: it stops the bars and moves on to the
                // next page.
                if(isTitleAudioListened){
                    stopAnim();
                    nextStep();
                }else{
                    isTitleAudioListened = true;
                    // Same cache-or-stream choice as for the guide, applied to the main track URL.
                    String urlNew = Base64.encodeToString(mediaUrl.getBytes(),Base64.NO_WRAP | Base64.URL_SAFE);
                    Log.d(TAG,"看看播放的mediaURL是啥" + mediaUrl);
                    HttpFileUtil fileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    if(AppUtils.checkFiles(urlNew) && dataBaseUtil.queryMusic(this,urlNew)){
                        Log.d(TAG,"播放了本地文件2");
                        Song mediaSong =  new Song(new Bundle());
                        mediaSong.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH+urlNew);
                        PlayManager.getInstance(StimulatePage.this).dispatch(mediaSong, TAG);
                    }else {
                        Log.d(TAG,"在线播放2");
                        fileUtil.downloadFile(this,mediaUrl,urlNew);
                        Song mediaSong =  new Song(new Bundle());
                        mediaSong.setPath(mediaUrl);
                        PlayManager.getInstance(StimulatePage.this).dispatch(mediaSong, TAG);
                    }
                }


                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    @Override
    public void onShutdown() {

    }


    /**
     * Progress is not shown; the page reacts only to state changes.
     */
    @Override
    public void onProgress(int progress, int duration) {
    }


    /**
     * The next page receives the next guide URL and text under the keys this page reads itself, so
     * the guide for that step comes from here. The player is stopped and released only after the
     * new activity has been started.
     */
    protected void nextStep(){
        Intent intent = new Intent(StimulatePage.this, FeelRecord.class);
        intent.putExtra("emdrRecordId",emdrRecordId);
        intent.putExtra("desensitizationType",desensitizationType);
        intent.putExtra("titleAudioUrl",nextTitleAudioUrl);
        intent.putExtra("titleStr",nextTitleStr);
        this.startActivity(intent);
        finishActivity();
    }

    /**
     * Every bar fades in over 1000 ms and repeats forever. The start offsets of 50, 150, 250, 150
     * and 50 ms make the middle bar start 200 ms after the outer ones, so the pulse spreads
     * symmetrically.
     */
    protected void startAnim(){
        setShowAnimation(line1,1000,50);
        setShowAnimation(line2,1000,150);
        setShowAnimation(line3,1000,250);
        setShowAnimation(line4,1000,150);
        setShowAnimation(line5,1000,50);
    }

    /**
     * Clearing the animations stops the pulse, but the bars stay visible, because only their
     * animations set them visible.
     */
    protected void stopAnim(){
        line1.clearAnimation();
        line2.clearAnimation();
        line3.clearAnimation();
        line4.clearAnimation();
        line5.clearAnimation();
    }

    public void setShowAnimation(final View view, int duration, int delay) {
        // A null view or a negative duration makes this return without animating; a zero duration
        // is allowed.
        if (view == null || duration < 0) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(duration);
        // Fill-after keeps each bar fully opaque between repeats instead of snapping back to
        // transparent.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setStartOffset(delay);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility switches on when the animation actually starts, after its offset, so
                // each bar stays hidden during its delay.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(alphaAnimation);
    }

    protected  void showErrorDialog(){
        // Reports a network problem with two choices: Reload, which retries playback as described
        // inside, or leave the exercise.
        final Dialog errorDialog = new Dialog(this,R.style.Dialog_Fullscreen);
        errorDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout)errorDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout)errorDialog.findViewById(R.id.cancelButton);
        TextView titleTextView = (TextView) errorDialog.findViewById(R.id.titleTextView);
        TextView showTextView = (TextView) errorDialog.findViewById(R.id.showText);
        TextView negativeButton = (TextView) errorDialog.findViewById(R.id.negativeText);
        TextView positiveButton = (TextView) errorDialog.findViewById(R.id.positiveText);
        titleTextView.setText("网络异常");
        showTextView.setText("网络不给力，检查网络再试试。");
        negativeButton.setText("退出练习");
        positiveButton.setText("重新加载");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload streams again the track that raised the error: the guide audio until it
                // has been heard, then mediaUrl. A guide that never arrived is asked for again.
                if(!isTitleAudioListened && TextUtils.isEmpty(titleAudioUrl)){
                    getTitleAudioUrl();
                }else {
                    Bundle bundle =  new Bundle();
                    Song song =  new Song(bundle);
                    // Reload always streams from the URL and does not check for a local copy.
                    song.setPath(isTitleAudioListened ? mediaUrl : titleAudioUrl);
                    PlayManager.getInstance(StimulatePage.this).dispatch(song, TAG);
                }
                errorDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
                // Leaving goes through finishActivity, so the player is stopped and released
                // rather than left playing.
                finishActivity();
            }
        });

        // The dialog cannot be dismissed with back or an outside tap, so the user must either
        // reload or leave.
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Asks whether to leave, warning that progress will not be kept. Only the leave button stops
     * the player.
     */
    protected void showExitDialog(){
        final Dialog showExitDialog = new Dialog(this,R.style.Dialog_Fullscreen);
        showExitDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout)showExitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout)showExitDialog.findViewById(R.id.cancelButton);
        TextView showTextView = (TextView) showExitDialog.findViewById(R.id.showText);
        TextView negativeButton = (TextView) showExitDialog.findViewById(R.id.negativeText);
        TextView positiveButton = (TextView) showExitDialog.findViewById(R.id.positiveText);
        showTextView.setText("确定退出吗？退出后进度将不会被保留。");
        negativeButton.setText("我想退出");
        positiveButton.setText("继续练习");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing only closes the dialog; playback and the animation were never paused,
                // so they go on as before.
                showExitDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog.dismiss();
                finishActivity();
            }
        });

        // Unlike the error dialog, this one can be dismissed with back or an outside tap, which
        // has the same effect as continuing.
        showExitDialog.setCancelable(true);
        showExitDialog.show();
    }

    /**
     * Asks the server for the guide text and audio with titleType desenListen and the current
     * record id, then plays the guide with the same cache-or-stream choice as getData.
     */
    protected void getTitleAudioUrl(){
        String url = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType","desenListen");
        params.add("emdrRecordId", emdrRecordId);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                Log.d(TAG,"获取引导音频失败" + responseString);
                // A failed request opens the error dialog; its Reload repeats this request,
                // because titleAudioUrl is still empty.
                showErrorDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG,"查看获取引导语的返回" + responseString);
                Gson gson=  AppUtils.newGson();
                ServerResponse serverResponse = gson.fromJson(responseString,ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(serverResponse.code)) {
                    String titleText = serverResponse.data.getTitleStr();
                    titleTextView.setText(titleText);
                    // The URL is stored so that a later Reload replays this guide instead of
                    // requesting it again.
                    titleAudioUrl = serverResponse.data.getTitleAudioUrl();

                    //播放引导音频
                    String urlNew = Base64.encodeToString(titleAudioUrl.getBytes(),Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil fileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    // The callback runs inside an anonymous handler, so the activity is passed
                    // explicitly as StimulatePage.this.
                    if(AppUtils.checkFiles(urlNew) && dataBaseUtil.queryMusic(StimulatePage.this,urlNew)){
                        Log.d(TAG,"播放了本地文件1");
                        song =  new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH+urlNew);
                        PlayManager.getInstance(StimulatePage.this).dispatch(song, TAG);
                    }else {
                        Log.d(TAG,"在线播放1");
                        fileUtil.downloadFile(StimulatePage.this,titleAudioUrl,urlNew);
                        song =  new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        PlayManager.getInstance(StimulatePage.this).dispatch(song, TAG);
                    }

                }

            }
        });
    }


}
