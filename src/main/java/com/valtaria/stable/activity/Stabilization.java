/*
 * Plays one audio track for the stability item named in the launching intent, then lets the user
 * continue to a question page or a result page, or simply close. onCreate binds the views and
 * copies the intent extras into fields. It then requests the track details over HTTP, and the
 * success handler builds a Song and hands it to the shared PlayManager instance. PlayManager
 * reports back through onPlayStateChanged and onProgress. Those two keep playState, the control
 * icon, the rotating background and the progress bar in step, and onClick reads playState to
 * choose between start, pause and resume. When a track completes, the continue button fades in,
 * and nextPage forwards the carried extras to the next activity.
 */
package com.valtaria.stable.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.constant.WebResult;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class Stabilization extends Activity implements PlayManager.Callback,PlayManager.ProgressCallback,View.OnClickListener{

    String patientId;
    String category;
    String categoryName;

    String recordId;
    String stabilityId;
    String fee;
    String stabilityJsonPo;
    String mediaUrl;

    /**
     * These four values are the states playState can hold, and onClick compares against each in
     * turn. Because playState starts at isPrepared (0), a tap that comes before any state callback
     * calls startPlay.
     */
    int isPrepared = 0;
    int isPlaying = 1;
    int isPause = 2;
    int isFinish =3;
    /**
     * playState is written only in onPlayStateChanged; the error, stop and release callbacks leave
     * its last value in place.
     */
    int playState =0; //0为未开启播放，1为播放中，2为暂停播放，3为播放完成
    String Tag="Stabilization";

    String doneQuestionListStr;
    /**
     * Set true when the continue button starts fading in and cleared when playback starts again,
     * so the fade-out runs only for a button that was shown.
     */
    boolean isShowButton=false;
    /**
     * Both flags come from intent extras and choose nextPage's route. fromResultPage is checked
     * first, so when both are true the page just finishes.
     */
    boolean toResultPage = false;
    boolean fromResultPage = false;

    String mediaTitle= "";
    String mediaContent="";

    /**
     * A single instance pivots on the view's centre (0.5, 0.5 relative to itself), and every
     * startAnim call reuses it, re-applying its settings each time.
     */
    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    ImageView playBackground;
    LinearInterpolator lin;
    ImageView controlImage;
    ImageView close;
    Button continueButton;
    TextView songDuration;
    String TAG="Stabilization";
    ProgressBar seekBar;
    Song song;
    /**
     * Kept in fields so that a new show or hide can first cancel the one of the same kind still
     * running on the button.
     */
    AlphaAnimation mShowAnimation;
    AlphaAnimation mHideAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.stable_activity);
        // The order matters: getData must run before getMusicInfo because the URL uses
        // stabilityId, and initView must run first because the HTTP success handler writes to
        // songDuration.
        initView();
        getData();
        getMusicInfo();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onClick(View v) {
        Log.d(Tag,"查看点击的id"+String.valueOf(v.getId()));
        switch (v.getId()){
            case R.id.close:
                // Stop and release are issued only while playing; a paused or finished player is
                // left alone and the page just finishes.
                if(playState == isPlaying) { //如果点击的时候还在播放，就停止并释放播放器
                    PlayManager.getInstance(this).stop();
                    PlayManager.getInstance(this).release();
                }
                finishActivity();
                break;
            case R.id.continueButton:
                nextPage();
                break;
            case R.id.controlImage:
                Log.d(Tag,"查看PlayState"+String.valueOf(playState));
                // Prepared and finished both lead to startPlay. On completion the song has already
                // been dispatched again, so this tap replays it from the start.
                if (playState ==isPrepared) {
                    PlayManager.getInstance(this).startPlay();
                }else if(playState ==isPlaying){
                    PlayManager.getInstance(this).pause();
                    Log.d(Tag,"执行了暂停方法");
                }else if(playState ==isPause) {
                    PlayManager.getInstance(this).resume();
                }else if(playState ==isFinish){
                    PlayManager.getInstance(this).startPlay();
                }
                break;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onResume(){
        super.onResume();
        // Registering here rather than in onCreate means the page gets state and progress updates
        // again each time it returns to the foreground.
        PlayManager.getInstance(this).registerCallback(this);
        PlayManager.getInstance(this).registerProgressCallback(this);
        if(song!=null) { //song为null 是在获取到歌曲信息之前
            Log.d(TAG, "查看有没有进入这个方法");
            if (!PlayManager.getInstance(this).isPlaying()) { //如果播放器不在播放状态，则图标显示为播放背景
                controlImage.setImageResource(R.drawable.play_music);
                // A track the user paused stays paused with the play icon showing. Otherwise the
                // song is dispatched again so the page has a loaded track when it comes back.
                if (!PlayManager.getInstance(this).isPausedByUser()) { //并且不是用户暂停的，就载入这首歌
                    Log.d(Tag, "载入歌曲");
                    PlayManager.getInstance(this).dispatch(song, "123");
                }
            } else { //如果播放器 是播放状态，其图标显示为暂停背景
                controlImage.setImageResource(R.drawable.pause_music);
                startAnim();
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The callbacks stay registered while the page is in the background, so a track that
        // completes there still shows the continue button; onResume's registration adds nothing
        // twice, and onResume rebuilds the icon from isPlaying().
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        switch (state) {
            case -1: //出错
                Log.d("tag","播放出错");
                break;
            case 1: //已准备
                Log.d("tag", "初始化成功");
                playState = isPrepared;
                break;
            case 4: //播放中
                Log.d("tag", "开始播放");
                controlImage.setImageResource(R.drawable.pause_music);
                // The button is faded out over 2000 ms only if it is currently shown, and the flag
                // is then cleared.
                if(isShowButton){ //在控制Button显示时隐藏
                    setHideAnimation(continueButton, 2000);
                    isShowButton=false;
                }
                startAnim();
                playState = isPlaying;
                break;
            case 5: //已暂停
                Log.d("tag", "播放暂停");
                controlImage.setImageResource(R.drawable.play_music);
                stopAnim();
                playState = isPause;
                break;
            // Stop halts only the rotation; the icon and playState keep their previous values.
            case 6: //已停止
                Log.d("tag", "播放停止");
                stopAnim();
                break;
            case 7: //播放完成
                playState = isFinish;
                controlImage.setImageResource(R.drawable.restart_music);
                // The finished track is dispatched again at once, so the restart icon's tap can
                // call startPlay. The continue button then fades in over 2000 ms.
                PlayManager.getInstance(this).dispatch(song, "123");
                setShowAnimation(continueButton,2000);
                Log.d("tag", "播放完成");
                stopAnim();
                break;
            case 8: //已释放
                Log.d("tag", "播放器清除");
                break;
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void onProgress(int progress, int duration) {
        // setMax runs only when the duration changes. For example, progress 30000 against duration
        // 180000 fills one sixth of the bar.
        if (seekBar.getMax() != duration) {
            seekBar.setMax(duration);
        }
        seekBar.setProgress(progress);
        // Once progress arrives, this replaces the totalTime text that the server response put
        // there.
        songDuration.setText(AppUtils.formatTime(duration));
    }

    protected void initView(){
        close = (ImageView) findViewById(R.id.close);
        controlImage = (ImageView) findViewById(R.id.controlImage);
        songDuration = (TextView) findViewById(R.id.songDuration);
        continueButton = (Button) findViewById(R.id.continueButton);
        playBackground = (ImageView) findViewById(R.id.playBackground);
        // The button stays hidden and unclickable until a track completes and setShowAnimation
        // reveals it.
        continueButton.setVisibility(View.INVISIBLE);
        continueButton.setClickable(false);
        seekBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    protected void getData(){
        Intent intent = getIntent();//获取intent传回的数据
        if(intent !=null){
            category = intent.getStringExtra("category");
            categoryName = intent.getStringExtra("categoryName");
            recordId = intent.getStringExtra("recordId");
            stabilityId = intent.getStringExtra("stabilityId");
            fee = intent.getStringExtra("fee");
            patientId = intent.getStringExtra("patientId");
            stabilityJsonPo = intent.getStringExtra("stabilityJsonPo");
            mediaUrl = intent.getStringExtra("mediaUrl");
            doneQuestionListStr = intent.getStringExtra("doneQuestionListStr");
            // Missing flags default to false, so without them nextPage goes to the Question page.
            toResultPage = intent.getBooleanExtra("toResultPage",false);
            fromResultPage = intent.getBooleanExtra("fromResultPage",false);
        }
    }

    protected void getMusicInfo(){
        // String concatenation turns a missing stabilityId into the literal text "null" inside the
        // path.
        String url= WebConstant.SERVER_URL+"/stability/"+stabilityId+"/detail";
        Log.d(Tag,"查看访问的地址"+url);
        AppUtils.newHttpClient().get(url,new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure only a toast is shown; song stays null, so onResume skips its player
                // checks.
                AppUtils.Toast(Stabilization.this,WebConstant.NETWORK_ERROR);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(Tag,"歌曲信息=  "+responseString);
                WebResult webResult=AppUtils.newGson().fromJson(responseString,WebResult.class);
                // The server's mediaUrl overwrites any value that came from the intent.
                mediaUrl =webResult.data.mediaUrl;
                songDuration.setText(webResult.data.totalTime);
                mediaTitle =webResult.data.title;
                mediaContent =categoryName;
                Bundle bundle =new Bundle();
                // The Song starts from an empty Bundle, and its path, title and content are filled
                // in by the setters that follow.
                song=new Song(bundle);
                song.setPath(mediaUrl);
                song.setTitle(mediaTitle);
                song.setContent(mediaContent);
                PlayManager.getInstance(Stabilization.this).dispatch(song,TAG);
            }
        });
    }

    protected void finishActivity(){
        this.finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void nextPage(){
        // As with close, stop and release run only in the playing state.
        if(playState==isPlaying) {  //在切换其他Activity之前在去掉界面之前 执行PlayManager的stop和realease方法
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        // With fromResultPage set, no new activity is started; this one just finishes.
        if(fromResultPage) {
            finishActivity();
        }else {
            if (toResultPage){
                // Both branches forward the question's extras (the Question one also the chain)
                // and finish this page, so back does not return here.
                Intent intent = new Intent(this, ResultPage.class);
                intent.putExtra("stabilityJsonPo", stabilityJsonPo);
                intent.putExtra("category",category);
                intent.putExtra("categoryName",categoryName);
                intent.putExtra("recordId",recordId);
                intent.putExtra("stabilityId",stabilityId);
                intent.putExtra("fee",fee);
                intent.putExtra("patientId",patientId);
                startActivity(intent);
                finishActivity();
            }
            else
            {
                Intent intent = new Intent(this, Question.class);
                intent.putExtra("stabilityJsonPo", stabilityJsonPo);
                intent.putExtra("category",category);
                intent.putExtra("categoryName",categoryName);
                intent.putExtra("recordId",recordId);
                intent.putExtra("stabilityId",stabilityId);
                intent.putExtra("fee",fee);
                intent.putExtra("patientId", patientId);
                intent.putExtra("doneQuestionListStr", doneQuestionListStr);
                startActivity(intent);
                finishActivity();
            }

        }
    }

    /**
     * Each call sets one full turn to 7000 ms at a constant speed, repeating until stopAnim clears
     * it. It is called from onResume when the player is already playing and from the playing
     * callback.
     */
    protected void startAnim(){
        lin=new LinearInterpolator();
        rotate.setInterpolator(lin);
        rotate.setDuration(7000);//设置动画持续时间
        rotate.setRepeatCount(Animation.INFINITE);//设置重复次数
        rotate.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        rotate.setStartOffset(1);//执行前的等待时间
        playBackground.setAnimation(rotate);
        if(rotate!=null) {
            playBackground.startAnimation(rotate);
        }else
        {
            playBackground.setAnimation(rotate);
            playBackground.startAnimation(rotate);
        }
    }

    protected  void stopAnim(){
        // Clearing removes the rotation from the view, so the next startAnim begins a fresh turn.
        playBackground.clearAnimation();
    }

    public void setShowAnimation(final View view, int duration)
    {
        // A null view or a negative duration returns without changing anything.
        if (view == null || duration < 0)
        {
            return;
        }
        if (mShowAnimation != null)
        {
            mShowAnimation.cancel();
        }
        mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowAnimation.setDuration(duration);
        mShowAnimation.setFillAfter(true);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Visibility and clickability are switched on when the fade starts, so the button
                // can be tapped while it is still fading in.
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                isShowButton=true;
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {

            }
        });
        view.startAnimation(mShowAnimation);
    }

    public void setHideAnimation(final View view, int duration)
    {
        if (view == null || duration < 0)
        {
            return;
        }
        if (mHideAnimation != null)
        {
            mHideAnimation.cancel();
        }
        mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        mHideAnimation.setDuration(duration);
        // fillAfter keeps the button transparent until onAnimationEnd removes it.
        mHideAnimation.setFillAfter(true);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // GONE, unlike the INVISIBLE set in initView, also takes the button out of the
                // layout.
                view.setVisibility(View.GONE);
                view.setClickable(false);
            }
        });
        view.startAnimation(mHideAnimation);
    }
}
