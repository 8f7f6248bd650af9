/*
 * Runs one recording question: the user holds a button to record a spoken answer, releases to
 * stop, or slides up before releasing to cancel, and a 30 second CountDownTimer ends a long
 * recording on its own. The touch handler and the timer share the isRecording, cancelRecord and
 * interruptedRecord flags so that only one of them stops and uploads a given recording. A finished
 * recording is uploaded for analysis, and the returned fields are kept in fields until the
 * next-step button posts them to the server. That reply opens either another instance of this
 * screen or a QuestionPage, and then this screen finishes. Question audio and the user's own clip
 * both play through the shared PlayManager, whose state callbacks are handled here.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.carlos.voiceline.mylibrary.VoiceLineView;
import com.google.gson.Gson;
import com.valtaria.R;
import com.valtaria.constant.RecordResponseData;
import com.valtaria.constant.WebConstant;
import com.valtaria.constant.WebResult;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.stable.constant.StableQuestion;
import com.valtaria.util.AppUtils;
import com.valtaria.util.AudioUtil;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

/*
 * 按住录音，松开结束录音的录音类
 */
public class LinkRecord extends Activity implements PlayManager.Callback, AudioUtil.ProgressCallback {

    /**
     * Used both as the log tag and as the tag passed with every PlayManager.dispatch call from
     * this screen.
     */
    String TAG = "EMDR_Record_LINK";
    /**
     * Fixed location of the recording, so each new recording replaces the last one; upLoadMusic
     * reads this path and the play controls compare the current song's path with it to tell the
     * user's clip from the question audio.
     */
    String audioPath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Record/testRecord.wav";

    VoiceLineView voiceLineView;
    TextView audioLength;
    TextView titleText;


    RelativeLayout recordButton;
    TextView showText;
    RelativeLayout audioLayout;
    Button nextStep;
    ImageView playButton;

    RelativeLayout nextArea;
    ImageView close;
    TextView countTimer;

    ImageView loadingImage;
    LinearInterpolator lin;

    Song song;

    /**
     * True from ACTION_DOWN until the release or the timer's onFinish; the timer reads it to stop
     * itself and to decide whether it must end the recording.
     */
    boolean isRecording = false;
    boolean cancelRecord = false;//上滑取消标志位

    /**
     * Written by onPlayStateChanged with one of the four constants below; 0, the same value as
     * isPrepared, is the starting value.
     */
    int mediaPlayerState = 0;
    int isPrepared = 0;
    int isPlaying = 1;
    int isPause = 2;
    int isFinish = 3;


    /**
     * One full turn around the view's own centre; this single instance is set up again and reused
     * on every startLoadingAnim call.
     */
    RotateAnimation rotate = new RotateAnimation(0F, 360F,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);


    /**
     * Y position of the press, kept so ACTION_MOVE can measure how far the finger has slid up.
     */
    float DownY;
    /**
     * Set on each press; getRecordDuration measures from it, so it must be set before any release
     * or timer finish reads a duration.
     */
    Date curDate;
    Date endDate;
    //接收后台传回的数据
    String emdrRecordId = "";
    /**
     * This and the next four fields are filled only by a successful upload and are sent by
     * nextStep; before the first success they are null.
     */
    String audioStrResult;
    String audioUrlCode;
    String nlpModelResult;
    String nlpResult;
    String confidence;
    /**
     * Set from the audioUrlCode of the latest successful upload and sent back with later uploads
     * from this screen.
     */
    String urlKey = ""; //存放系统自动解析好的URLKey
    /**
     * Becomes true after the first upload is started, so only the second and later uploads carry
     * urlKey.
     */
    boolean reRecord = false; //标识下是否是需要重新录制
    String nextQuestionType = "";
    String stabilityJsonPo = "";
    String mediaUrl = "";
    boolean toResultPage = false;
    String titleAudioUrl = "";//题目音频
    StableQuestion emdrQuestion;
    /**
     * Stays false while the question audio plays for the first time; until it turns true, playback
     * state changes leave the play button icon alone.
     */
    boolean titleAudioIsFinished = false;
    /**
     * Set when the timer ends the recording at 30 seconds, so the release that follows does not
     * upload the same recording a second time.
     */
    boolean interruptedRecord = false;
    CountDownTimer countDownTimer;
    /**
     * Keeps the screen on, loads the layout and the intent data through initView, registers this
     * activity with the shared player and recorder, then wires the record, play, next and close
     * controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_record_activity);
        initView();

        PlayManager.getInstance(this).registerCallback(this);
        // Every AudioUtil call in this class passes the same two arguments; the progress callback
        // registered here feeds recorder volume to onProgress and the voice line view.
        AudioUtil.getInstance("testRecord", "testRecord");
        AudioUtil.getInstance("testRecord", "testRecord").registerProgressCallback(this);
        //按住录音
        recordButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Press starts recording and the timer, slide marks a cancel, release stops
                // recording and either discards, rejects or uploads the result.
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN: //按住录音
                        curDate = new Date(System.currentTimeMillis());
                        // The next-step button stays hidden from here until an upload of this
                        // recording succeeds, so the analysis of an older answer cannot be
                        // submitted mid-recording.
                        nextStep.setClickable(false);
                        nextStep.setVisibility(View.INVISIBLE);
                        showText.setText("松开结束，上滑取消");
                        interruptedRecord = false; //重置录音超时自动结束的标志
                        DownY=motionEvent.getY();
                        AudioUtil.getInstance("testRecord", "testRecord").startRecord();
                        startCount();
                        voiceLineView.setVisibility(View.VISIBLE);
                        audioLayout.setVisibility(View.INVISIBLE);
                        audioLayout.setClickable(false);
                        isRecording = true;
                        cancelRecord = false;
                        break;

                    case MotionEvent.ACTION_MOVE: //移动
                        float moveY=motionEvent.getY();
                        // Cancel fires once the finger is more than 400 px above the press point:
                        // a press at y=900 moved to y=450 gives 450 > 400. Sliding back down does
                        // not clear the flag; only the next press resets it.
                        if(DownY - moveY > 400)
                        {
                            showText.setText("松开手指，取消录音");
                            cancelRecord = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP: //抬起
                        // The recorder is stopped on every release, including a cancelled one and
                        // one the timer has already ended.
                        AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                        isRecording = false;
                        voiceLineView.setVisibility(View.INVISIBLE);
                        if(!cancelRecord) {
                            long recordDuration =  getRecordDuration();
                            // Under 1000 ms nothing is uploaded and reRecord is left as it was;
                            // e.g. a press at 1000 ms and release at 1600 ms gives 600 and lands
                            // here.
                            if (recordDuration < 1*1000){
                                loadingImage.setVisibility(View.VISIBLE);
                                startLoadingAnim();
                                loadingImage.setVisibility(View.INVISIBLE);
                                stopLoadingAnim();
                                AppUtils.Toast(LinkRecord.this,"录音时间太短");
                                showText.setText("按住重录");
                                break;
                            }else if(interruptedRecord){
                                break;
                            }
                            audioLength.setText(AppUtils.timeParse(recordDuration));
                            loadingImage.setVisibility(View.VISIBLE);
                            startLoadingAnim();
                            recordButton.setVisibility(View.INVISIBLE);
                            showText.setVisibility(View.INVISIBLE);
                            isRecording = false;
                            // reRecord is set only after this call, and upLoadMusic reads it when
                            // it builds the request, so the first upload on this screen goes
                            // without urlKey.
                            upLoadMusic();
                            showText.setText("按住重录");
                            reRecord = true;
                        }else{
                            showText.setText("按住录音");
                        }
                        break;

                }
                // Returning true consumes ACTION_DOWN, which is what keeps the later move and up
                // events coming to this listener.
                return true;
            }
        });
        //播放button监听
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断路径 播放或暂停
                //查看有没有之前的数据
                if(song != null && song.getPath() != null) {
                    if (audioPath.equals(song.getPath())) {
                        if (PlayManager.getInstance(LinkRecord.this).isPlaying()) {
                            PlayManager.getInstance(LinkRecord.this).pause();
                        } else {
                            PlayManager.getInstance(LinkRecord.this).dispatch(song, TAG);
                        }
                    } else {
                        if (PlayManager.getInstance(LinkRecord.this).isPlaying()) {
                            PlayManager.getInstance(LinkRecord.this).stop();
                            PlayManager.getInstance(LinkRecord.this).release();
                            // Cutting the question audio short counts as it having finished, which
                            // lets onPlayStateChanged start updating the play button icon.
                            titleAudioIsFinished = true;
                        }
                        song = new Song(new Bundle());
                        song.setPath(audioPath);
                        PlayManager.getInstance(LinkRecord.this).dispatch(song, TAG);
                    }
                }else{
                    if (PlayManager.getInstance(LinkRecord.this).isPlaying()) {
                        PlayManager.getInstance(LinkRecord.this).stop();
                        PlayManager.getInstance(LinkRecord.this).release();
                        titleAudioIsFinished = true;
                    }
                    song = new Song(new Bundle());
                    song.setPath(audioPath);
                    PlayManager.getInstance(LinkRecord.this).dispatch(song, TAG);
                }
            }
        });

        // Same logic as the play button, so a tap anywhere on the clip row acts the same; the row
        // is only clickable after a successful upload.
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断路径 播放或暂停
                if(song != null && song.getPath() != null) {
                    if (audioPath.equals(song.getPath())) {
                        if (PlayManager.getInstance(LinkRecord.this).isPlaying()) {
                            PlayManager.getInstance(LinkRecord.this).pause();
                        } else {
                            PlayManager.getInstance(LinkRecord.this).dispatch(song, TAG);
                        }
                    } else {
                        if (PlayManager.getInstance(LinkRecord.this).isPlaying()) {
                            PlayManager.getInstance(LinkRecord.this).stop();
                            PlayManager.getInstance(LinkRecord.this).release();
                            titleAudioIsFinished = true;

                        }
                        song = new Song(new Bundle());
                        song.setPath(audioPath);
                        PlayManager.getInstance(LinkRecord.this).dispatch(song, TAG);

                    }
                }else{
                    if (PlayManager.getInstance(LinkRecord.this).isPlaying()) {
                        PlayManager.getInstance(LinkRecord.this).stop();
                        PlayManager.getInstance(LinkRecord.this).release();
                        titleAudioIsFinished = true;

                    }
                    song = new Song(new Bundle());
                    song.setPath(audioPath);
                    PlayManager.getInstance(LinkRecord.this).dispatch(song, TAG);
                }
            }
        });
        //点击下一步
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                nextStep();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Back asks for confirmation through the exit dialog instead of leaving the screen
        // directly.
        showExitDialog();
    }



    /*********************************************** protected/public methods *******************************************************/

    protected void startCount(){
        // The recording is capped at 30000 ms, with a tick every 1000 ms. The previous press's
        // timer is cancelled first, so it cannot end this recording early.
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
        }
        // At a 1000 ms interval the recorder is checked about once a second, so a release is
        // noticed by the timer within about one second.
        countDownTimer = new CountDownTimer(30000, 1000)
        {
            public void onTick(long millisUntilFinished)
            {
                // The timer stops itself on the next tick once the press is released or
                // cancelled. onFinish checks the same flags so that a stopped recording is not
                // stopped or uploaded again.
                if(cancelRecord || !isRecording)
                {
                    cancel();
                    countTimer.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // Only the last five seconds show a countdown, using integer seconds: 5800 ms
                    // left shows 5, 999 ms would show 0.
                    if(millisUntilFinished < 6000)
                    {
                        long time = millisUntilFinished/1000;
                        countTimer.setVisibility(View.VISIBLE);
                        countTimer.setText("还可以说" + String.valueOf(time) + "秒");
                    }
                    else
                    {
                        countTimer.setVisibility(View.INVISIBLE);
                    }
                }
            }

            public void onFinish()
            {
                countTimer.setVisibility(View.INVISIBLE);
                // Runs the same stop, duration and upload steps as a normal release, but only if
                // the user is still holding and has not slid to cancel.
                if(!cancelRecord && isRecording)
                {
                    isRecording = false;
                    AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                    voiceLineView.setVisibility(View.INVISIBLE);
                    interruptedRecord = true;//标识满30秒自动结束录音
                    loadingImage.setVisibility(View.VISIBLE);
                    startLoadingAnim();
                    // Because the timer ran its full length, this duration comes out at about
                    // 30000 ms from the press.
                    long recordDuration =  getRecordDuration();
                    audioLength.setText(AppUtils.timeParse(recordDuration));
                    recordButton.setVisibility(View.INVISIBLE);
                    showText.setVisibility(View.INVISIBLE);
                    upLoadMusic();
                    showText.setText("按住重录");
                    reRecord = true;
                }
            }
        }.start();
    }

    //结束当前的活动
    protected void finishActivity(){
        // Unregisters both callbacks before stopping the player, so the stop and release state
        // changes never reach this closing screen; release runs only if the player is not already
        // released. Used by the exit dialog and after nextStep opens the next screen.
        PlayManager.getInstance(this).unregisterCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").unregisterProgressCallback(this);
        if(!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        this.finish();
    }

    /**
     * Wall-clock milliseconds from the press to now, with endDate kept as a side effect: curDate
     * at 1000 and now at 3500 gives 2500, which passes the 1000 ms minimum.
     */
    protected long getRecordDuration(){
        endDate = new Date(System.currentTimeMillis());
        long diffInMS =  endDate.getTime() - curDate.getTime();
        return diffInMS;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering here as well covers a screen that the system destroys without passing
        // through finishActivity.
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").unregisterProgressCallback(this);
    }


    /**
     * Binds the views, then reads the intent: the record id, the question as stabilityJsonPo JSON
     * parsed into a StableQuestion for the title, and an optional question audio URL that starts
     * playing at once.
     */
    protected void initView(){

        recordButton = findViewById(R.id.recordButton);
        showText = findViewById(R.id.showText);
        voiceLineView = findViewById(R.id.recordTest_voiceLine);
        audioLayout = findViewById(R.id.audioLayout);
        playButton = findViewById(R.id.playAudio);
        audioLength = findViewById(R.id.audioLength);
        loadingImage = findViewById(R.id.loadingImage);
        nextStep = findViewById(R.id.nextStep);
        nextArea = findViewById(R.id.nextArea);
        close = findViewById(R.id.close);
        titleText = findViewById(R.id.titleText);
        countTimer = findViewById(R.id.countTimer);

        Intent intent = getIntent();
        if(intent != null){
            emdrRecordId = intent.getStringExtra("emdrRecordId");

            String questionJson = intent.getStringExtra("stabilityJsonPo");
            emdrQuestion = AppUtils.newGson().fromJson(questionJson,StableQuestion.class);
            titleText.setText(emdrQuestion.getQuestion());

            //获取题目音频并执行播放
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            // The cache file name is the URL's Base64 encoding, URL-safe and unwrapped, so the
            // same URL always gives the same single-line name with no slash in it.
            if(titleAudioUrl != null && !TextUtils.isEmpty(titleAudioUrl)) {
                //文件名用音频链接的Base64编码
                String musicfileName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                HttpFileUtil httpFileUtil = new HttpFileUtil();
                DataBaseUtil dataBaseUtil = new DataBaseUtil();
                //判断文件是否存在,再判断数据库中是否有该文件的记录
                if (AppUtils.checkFiles(musicfileName) && dataBaseUtil.queryMusic(LinkRecord.this, musicfileName)) {
                    //判断是否有缓存文件存在,如果有就播放
                    Log.d(TAG, "播放了本地文件");
                    song = new Song(new Bundle());
                    song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + musicfileName);
                    PlayManager.getInstance(LinkRecord.this).dispatch(song, TAG);

                } else {
                    //在线播放
                    Log.d(TAG, "在线播放");
                    // The download runs alongside playback from the URL, so a later visit with the
                    // same URL can use the local copy.
                    httpFileUtil.downloadFile(LinkRecord.this, titleAudioUrl, musicfileName);
                    song = new Song(new Bundle());
                    song.setPath(titleAudioUrl);
                    PlayManager.getInstance(LinkRecord.this).dispatch(song, TAG);
                }
            }
        }
    }

    /**
     * Posts the recorded WAV as the multipart part "file" to the analysis endpoint. On a server
     * success code it restores the record button, shows the clip row and the next-step button and
     * stores the analysis fields; on a network failure or any other code it only restores the
     * record controls, so the clip row and next step stay hidden.
     */
    protected void upLoadMusic(){
        String url = WebConstant.SERVER_URL + "/file/analysis";
        File music = new File(audioPath);
        RequestParams request = new RequestParams();
        try{
            // A missing file is only logged here; the request is still posted afterwards.
            request.put("file",music);
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }
        if(reRecord){
            request.add("urlKey",urlKey);
            Log.d(TAG, "查看有没有放urlKey" + urlKey);
        }

        Log.d(TAG, "查看recordId" + emdrRecordId);
        Log.d(TAG, "查看信息" + request.toString());

        AppUtils.newHttpClient().post(url, request, new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                Log.d(TAG,"查看失败信息的返回" + responseString);
                Toast.makeText(LinkRecord.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                showText.setText("按住录音");
                recordButton.setVisibility(View.VISIBLE);
                showText.setVisibility(View.VISIBLE);
                stopLoadingAnim();
                loadingImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                Log.d(TAG,"文件上传成功");
                RecordResponseData data;
                Gson gson = AppUtils.newGson();
                data = gson.fromJson(responseString,RecordResponseData.class);

                Log.d(TAG,"服务器的返回= " + responseString);
                // Success is judged by the code field of the JSON body, not by the HTTP status.
                if (data.code.equals(WebConstant.SERVER_SUCCESS))
                {
                    loadingImage.setVisibility(View.INVISIBLE);
                    stopLoadingAnim();
                    audioLayout.setVisibility(View.VISIBLE);
                    audioLayout.setClickable(true);
                    nextStep.setVisibility(View.VISIBLE);
                    nextStep.setClickable(true);
                    recordButton.setClickable(true);
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    // audioUrlCode is stored twice: as urlKey for the next re-upload and as
                    // audioUrlCode for nextStep.
                    urlKey = data.data.audioUrlCode;
                    audioStrResult = data.data.audioStrResult;
                    audioUrlCode = data.data.audioUrlCode;
                    nlpModelResult = data.data.nlpModelResult;
                    nlpResult = data.data.nlpResult;
                    confidence = data.data.confidence;
                    Log.d(TAG,"查看获取到的URLKey" + data.data.urlKey);
                }
                else
                {
                    showText.setText("按住录音");
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    stopLoadingAnim();
                    loadingImage.setVisibility(View.INVISIBLE);
                    AppUtils.Toast(LinkRecord.this,data.msg);
                }
            }


        });
    }



    /**
     * Sends the question text and number, the record id and the latest analysis fields to the
     * stability endpoint behind a progress view, then routes by the question type in the reply.
     * The next-step button is only shown after a successful upload, so these fields are set when
     * it is tapped.
     */
    protected void nextStep(){
        String url = WebConstant.SERVER_URL + "/emdr/stability";
        RequestParams request = new RequestParams();
        request.add("title",emdrQuestion.getQuestion());
        request.add("titleNo",emdrQuestion.getTitleNo());
        request.add("emdrRecordId",emdrRecordId);
        request.add("audioStrResult",audioStrResult);
        request.add("audioUrlCode",audioUrlCode);
        request.add("nlpModelResult",nlpModelResult);
        request.add("nlpResult",nlpResult);
        request.add("confidence",confidence);

        NetworkProgress.show(LinkRecord.this);

        AppUtils.newHttpClient().post(url, request, new TextHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                NetworkProgress.dismiss();
                AppUtils.Toast(LinkRecord.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                NetworkProgress.dismiss();
                WebResult fromServer;
                Gson gson = AppUtils.newGson();
                fromServer = gson.fromJson(responseString,WebResult.class);

                Log.d(TAG,"服务器的返回= " + responseString);
                if (fromServer.code.equals(WebConstant.SERVER_SUCCESS))
                {
                    // A "blank" question opens a fresh instance of this screen with the same
                    // record id; anything else opens QuestionPage with the media URL and
                    // toResultPage set to false. Both paths finish this screen afterwards so its
                    // player is released and it leaves the back stack.
                    if(fromServer.data.stabilityJsonPo.getQuestionType().equals("blank")){
                        nextQuestionType = fromServer.data.stabilityJsonPo.getQuestionType();
                        stabilityJsonPo = gson.toJson(fromServer.data.stabilityJsonPo);

                        titleAudioUrl = fromServer.data.stabilityJsonPo.getTitleAudioUrl();
                        Intent intent = new Intent(LinkRecord.this,LinkRecord.class);
                        intent.putExtra("stabilityJsonPo",stabilityJsonPo);
                        intent.putExtra("emdrRecordId",emdrRecordId);
                        intent.putExtra("titleAudioUrl",titleAudioUrl);
                        startActivity(intent);
                        finishActivity();
                    }else{
                        //如果不是空白填充题,则进入QuestionPage
                        mediaUrl = fromServer.data.mediaUrl;
                        stabilityJsonPo = gson.toJson(fromServer.data.stabilityJsonPo);
                        toResultPage = false;
                        titleAudioUrl = fromServer.data.stabilityJsonPo.getTitleAudioUrl();
                        Log.d(TAG, "走了第2个方法");
                        Intent intent = new Intent(LinkRecord.this,QuestionPage.class);
                        intent.putExtra("stabilityJsonPo",stabilityJsonPo);
                        intent.putExtra("mediaUrl",mediaUrl);
                        intent.putExtra("emdrRecordId",emdrRecordId);
                        intent.putExtra("toResultPage",toResultPage);
                        intent.putExtra("titleAudioUrl",titleAudioUrl);
                        startActivity(intent);
                        finishActivity();
                    }
                }
                else
                {
                    // On a non-success code the screen stays as it is and shows the server's
                    // message, so the user can try again.
                    AppUtils.Toast(LinkRecord.this,fromServer.msg);
                }

            }
        });


    }


    /*****************************************************   AudioPlayer RELATIVE  ***********************************************/

    @Override
    public void onPlayStateChanged(int state, Song song) {
        // The numbers are PlayManager state codes. Playback only starts through state 3, so every
        // dispatched song, question audio or recording, plays once prepared as long as this
        // activity is registered.
        switch (state) {
            case 8: //播放器清除
                Log.d("tag", "播放器清除");
                break;

            case 3: //准备完成后开始播放
                PlayManager.getInstance(this).startPlay();
                break;

            case -1: //出错
                Log.d("tag", "播放出错");
                break;

            case 4: //播放中
                Log.d("tag", "开始播放");
                // While the question audio has not finished, play and pause leave the icon alone,
                // so the button keeps its play icon.
                if(titleAudioIsFinished)
                    playButton.setImageResource(R.drawable.small_pause_white);
                mediaPlayerState = isPlaying;
                break;

            case 5: //暂停
                if(titleAudioIsFinished)
                    playButton.setImageResource(R.drawable.small_play_white);
                mediaPlayerState = isPause;
                break;

            case 7: //播放结束
                mediaPlayerState = isFinish;
                // The first completion only marks the question audio as done. After that a
                // completion is the user's clip ending, so the icon returns to play: question
                // audio ends, the flag turns true, then the clip plays (pause icon) and ends (play
                // icon).
                if(!titleAudioIsFinished){
                    titleAudioIsFinished = true;
                }else{
                    playButton.setImageResource(R.drawable.small_play_white);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(int volume) {
        // Each volume reading from the recorder redraws the voice line shown while recording.
        voiceLineView.setVolume(volume);
    }

    @Override
    public void onShutdown() {

    }

    //开启动画方法
    protected void startLoadingAnim(){
        // Sets up the shared rotation: linear, 1500 ms per turn, repeat count -1
        // (Animation.INFINITE) so it spins until stopLoadingAnim, held at its end state and
        // started after 1 ms.
        lin = new LinearInterpolator(); //设置为线性
        rotate.setInterpolator(lin);
        rotate.setDuration(1500);//设置动画持续周期
        rotate.setRepeatCount(-1);//设置重复次数
        rotate.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        rotate.setStartOffset(1);//执行前的等待时间
        loadingImage.setAnimation(rotate);
        if(rotate!=null)
        {
            loadingImage.startAnimation(rotate);
        }
        else
        {
            loadingImage.setAnimation(rotate);
            loadingImage.startAnimation(rotate);
        }
    }
    //关闭动画方法
    protected void stopLoadingAnim(){
        // Clearing the animation stops the endless spin; callers hide the image themselves.
        loadingImage.clearAnimation();
    }


    //退出弹窗
    protected void showExitDialog(){
        // Builds a new full-screen confirm dialog on every call. continueButton only closes the
        // dialog, while cancelButton closes it and finishes the screen through finishActivity,
        // dropping all progress on it.
        final Dialog exitDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        exitDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = exitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = exitDialog.findViewById(R.id.cancelButton);
        TextView showTextView = exitDialog.findViewById(R.id.showText);
        TextView negativeText = exitDialog.findViewById(R.id.negativeText);
        TextView positiveText = exitDialog.findViewById(R.id.positiveText);
        showTextView.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");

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


        // Cancelable, so the back key closes the dialog and the user stays on this screen.
        exitDialog.setCancelable(true);
        exitDialog.show();
    }

}
