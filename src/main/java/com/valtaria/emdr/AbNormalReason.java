/*
 * Runs one step of a session flow in which the user holds a button to record a spoken reason. The
 * recording is posted to the server for analysis, and the returned analysis fields are then sent
 * with the session id to update the record before the next screen opens. onCreate reads the intent
 * extras, fetches the title text and guide audio, and wires the touch and click handlers. The
 * touch handler and the countdown timer share isRecording, cancelRecord and interruptedRecord to
 * decide whether upLoadMusic runs. A shared PlayManager plays both the guide audio and the user's
 * recording, and finishActivity releases it and unregisters callbacks before the activity closes.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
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
import com.valtaria.R;
import com.valtaria.constant.RecordResponseData;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.constant.FiledValue;
import com.valtaria.emdr.constant.ServerResponse;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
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

public class AbNormalReason extends Activity implements PlayManager.Callback, AudioUtil.ProgressCallback {

    String TAG = "EMDR_AbNormalReason";

    RelativeLayout recordButton, audioLayout, nextArea, background;
    Button nextStep;
    TextView showText, audioLength, titleText, countTimer;
    /**
     * Not read anywhere in this class; uploads and playback both use audioPath below.
     */
    String filePath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Record/testRecord.pcm";
    /**
     * Path of the recorded file that upLoadMusic sends and that the play button and audio bar play
     * back; a new recording lands at the same path.
     */
    String audioPath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Record/testRecord.wav";
    VoiceLineView voiceLineView;
    /**
     * True from finger-down until finger-up or the 30 s timer stops the recording; the timer's
     * onTick and onFinish check it to decide whether to keep counting or to auto-stop.
     */
    boolean isRecording = false;
    ImageView playButton, close, loadingImage;
    /**
     * curDate is stamped on finger-down and endDate in getRecordDuration, so their difference is
     * the length of the current press.
     */
    Date curDate, endDate;
    CountDownTimer countDownTimer;
    /**
     * Set once the finger slides up far enough during a press and reset on each new press; when
     * true, finger-up discards the recording instead of uploading it.
     */
    boolean cancelRecord = false;
    Song song;
    RotateAnimation rotate = new RotateAnimation(0, 360,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
            0.5f);
    LinearInterpolator lin;

    /**
     * emdrRecordId, filedValue and mediaUrl come from the intent; the first two go into every
     * server request, and mediaUrl is only forwarded to the next screen.
     */
    String emdrRecordId = "";
    /**
     * Filled from the upload response and sent back with the next upload once reRecord is true.
     */
    String urlKey = "";
    String mediaUrl = "";
    /**
     * Analysis results from the upload response, copied verbatim into the nextPage request.
     */
    String nlpModelResult, nlpResult, audioStrResult, audioUrlCode;
    String filedValue = "";
    /**
     * reRecord turns true after the first upload so later uploads carry urlKey. interruptedRecord
     * marks that the timer already stopped and uploaded this press, so finger-up must not upload
     * it a second time.
     */
    boolean reRecord = false, interruptedRecord = false;
    String titleAudioUrl = "";
    String titleStr = "";
    /**
     * Y coordinate of the finger-down event, used as the baseline for the slide-up cancel gesture.
     */
    float DownY;
    /**
     * False while the guide audio is the first thing played; it turns true after the first state-7
     * callback or when the user cuts the guide audio off to play the recording, and gates the
     * play-button icon changes in onPlayStateChanged.
     */
    boolean isTitleAudioListened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_feel_record_activity);
        initView();
        //获取数据
        getData();

        //初始化播放器
        AudioUtil.getInstance("testRecord", "testRecord");
        PlayManager.getInstance(AbNormalReason.this).registerCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").registerProgressCallback(AbNormalReason.this);

        //录音按钮监听器
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The next button is hidden and disabled during a press; it only comes
                        // back when an upload succeeds.
                        nextStep.setClickable(false);
                        nextStep.setVisibility(View.INVISIBLE);
                        showText.setText("松开结束，上滑取消");
                        DownY = event.getY();
                        // Start time of the press; getRecordDuration subtracts it on finger-up or
                        // when the timer ends.
                        curDate = new Date(System.currentTimeMillis());//获取初始时间戳
                        AudioUtil.getInstance("testRecord", "testRecord").startRecord();
                        interruptedRecord = false;
                        voiceLineView.setVisibility(View.VISIBLE);
                        audioLayout.setVisibility(View.INVISIBLE);
                        isRecording = true;
                        cancelRecord = false;
                        startCount();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Recording is stopped on every finger-up, including after a slide-up
                        // cancel, so the recorder never keeps running once the finger leaves.
                        AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                        isRecording = false;
                        voiceLineView.setVisibility(View.INVISIBLE);

                        if (!cancelRecord) {
                            long recordDuration = getRecordDuration();
                            // Presses shorter than one second are rejected without uploading; for
                            // example a 800 ms press shows the too-short toast and leaves the
                            // previous recording and buttons as they were.
                            if (recordDuration < 1000) {
                                //录音时间太短的提示
                                loadingImage.setVisibility(View.VISIBLE);
                                startLoadingAnim();
                                loadingImage.setVisibility(View.INVISIBLE);
                                stopLoadingAnim();
                                AppUtils.Toast(AbNormalReason.this, "录音时间太短");
                                showText.setText("按住重录");
                            } else {
                                // If the 30 s timer already fired, onFinish has stopped, timed and
                                // uploaded this recording, so finger-up only resets the recording
                                // flag; e.g. holding for 32 s uploads once, from onFinish.
                                if (!interruptedRecord) {
                                    audioLength.setText(AppUtils.timeParse(recordDuration));
                                    loadingImage.setVisibility(View.VISIBLE);
                                    startLoadingAnim();
                                    // The record button and prompt stay hidden while the upload
                                    // runs; the upload callbacks show them again on success or
                                    // failure.
                                    recordButton.setVisibility(View.INVISIBLE);
                                    showText.setVisibility(View.INVISIBLE);
                                    AbNormalReason.this.isRecording = false;
                                    //上传录音
                                    upLoadMusic();
                                    showText.setText("按住重录");
                                    reRecord = true;
                                }
                            }
                        } else {
                            showText.setText("按住录音");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //手指上滑超过400像素时，显示取消，并设置标记位
                        if (DownY - event.getY() > 400F) {
                            showText.setText("松开手指，取消录音");
                            cancelRecord = true;
                        }
                }
                // Returning true keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true;
            }
        });

        //播放录音按钮监听器
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the current song is the user's recording, the button toggles pause and
                // resume. Otherwise any playing audio, the guide audio in practice, is stopped and
                // released first and the recording is dispatched as a new song.
                if (song != null && song.getPath() != null && audioPath.equals(song.getPath())) {
                    if (PlayManager.getInstance(AbNormalReason.this).isPlaying()) {
                        PlayManager.getInstance(AbNormalReason.this).pause();
                    } else {
                        PlayManager.getInstance(AbNormalReason.this).dispatch(song, TAG);
                    }
                } else {
                    if (PlayManager.getInstance(AbNormalReason.this).isPlaying()) {
                        PlayManager.getInstance(AbNormalReason.this).stop();
                        PlayManager.getInstance(AbNormalReason.this).release();
                        isTitleAudioListened = true;
                    }
                    song = new Song(new Bundle());
                    song.setPath(audioPath);
                    PlayManager.getInstance(AbNormalReason.this).dispatch(song, TAG);
                }
            }
        });

        //点击录音条播放录音
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (song != null && song.getPath() != null && audioPath.equals(song.getPath())) {
                    if (PlayManager.getInstance(AbNormalReason.this).isPlaying()) {
                        PlayManager.getInstance(AbNormalReason.this).pause();
                    } else {
                        PlayManager.getInstance(AbNormalReason.this).dispatch(song, TAG);
                    }
                } else {
                    if (PlayManager.getInstance(AbNormalReason.this).isPlaying()) {
                        PlayManager.getInstance(AbNormalReason.this).stop();
                        PlayManager.getInstance(AbNormalReason.this).release();
                        isTitleAudioListened = true;
                    }
                    song = new Song(new Bundle());
                    song.setPath(audioPath);
                    PlayManager.getInstance(AbNormalReason.this).dispatch(song, TAG);
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        // Lets the user retry the record update when nextPage failed after a successful upload,
        // since upLoadMusic already calls nextPage by itself on success.
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });
    }

    /**
     * Empty implementation of the PlayManager callback; shutdown needs no UI change on this
     * screen.
     */
    @Override
    public void onShutdown() {

    }

    //录音倒计时
    protected void startCount() {
        // Recording is capped at 30 s with 1 s ticks. The countdown shows only below 6000 ms and
        // truncates, e.g. 5400 ms shows 5. The previous press's timer is cancelled first, so it
        // cannot stop the new recording.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Once the press is released or cancelled, the next tick stops the timer and hides
                // the countdown, so finger-up does not need to cancel it itself.
                if (!cancelRecord && isRecording) {
                    if (millisUntilFinished < 6000) {
                        long seconds = millisUntilFinished / 1000;
                        countTimer.setVisibility(View.VISIBLE);
                        countTimer.setText("还可以说" + String.valueOf(seconds) + "秒");
                    } else {
                        countTimer.setVisibility(View.INVISIBLE);
                    }
                } else {
                    cancel();
                    countTimer.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFinish() {
                // Reached after 30 s of continuous holding; the recording is stopped, timed and
                // uploaded here exactly as on a normal finger-up, with interruptedRecord set so
                // the later finger-up skips a second upload.
                countTimer.setVisibility(View.INVISIBLE);
                if (!cancelRecord && isRecording) {
                    isRecording = false;
                    AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                    voiceLineView.setVisibility(View.INVISIBLE);
                    interruptedRecord = true;
                    loadingImage.setVisibility(View.VISIBLE);
                    startLoadingAnim();
                    long recordDuration = getRecordDuration();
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

    //获取录音时间长度
    protected long getRecordDuration() {
        endDate = new Date(System.currentTimeMillis());//获取结束时间戳
        // Elapsed milliseconds since the press began; it only makes sense after curDate has been
        // set by a finger-down.
        return endDate.getTime() - curDate.getTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //初始化控件
    protected void initView() {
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
        background = findViewById(R.id.background);
        // The background drawable is set in code here rather than taken from the layout.
        background.setBackgroundResource(R.drawable.stable_background);
        countTimer = findViewById(R.id.countTimer);
    }


    //获取传参的数据
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            this.emdrRecordId = intent.getStringExtra("emdrRecordId");
            this.filedValue = intent.getStringExtra("filedValue");
            this.mediaUrl = intent.getStringExtra("mediaUrl");
            String recordText = FiledValue.getText(this.filedValue);
            titleText.setText(recordText);
        }
        // Called even when there is no intent, in which case emdrRecordId still holds its empty
        // default.
        getTitleAudioUrl();
    }

    //上传录音文件
    protected void upLoadMusic() {
        String url_new = com.valtaria.constant.WebConstant.SERVER_URL + "/file/analysis";
        File audioFile = new File(audioPath);
        RequestParams params = new RequestParams();
        try {
            params.put("file", audioFile);
        } catch (FileNotFoundException e) {
            // If the file is missing the request is still sent, just without the file part, and
            // the server's reply decides the outcome.
            e.printStackTrace();
        }
        //重新录音的话，放之前留下的urlkey
        if (reRecord) {
            params.add("urlKey", urlKey);
            Log.d(TAG, "查看有没有放urlKey" + urlKey);
        }

        Log.d(TAG, "查看recordId" + emdrRecordId);
        Log.d(TAG, "查看信息" + params.toString());
        AppUtils.newHttpClient().post(url_new, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "查看失败信息的返回" + responseString);
                Toast.makeText(AbNormalReason.this, com.valtaria.constant.WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                showText.setText("按住录音");
                recordButton.setVisibility(View.VISIBLE);
                showText.setVisibility(View.VISIBLE);
                stopLoadingAnim();
                loadingImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "文件上传成功");
                RecordResponseData recordResponseData = AppUtils.newGson().fromJson(responseString, RecordResponseData.class);
                Log.d(TAG, "服务器的返回= " + responseString);
                // The response is only trusted when its code equals the server success constant;
                // any other code shows the server message and leaves the earlier analysis fields
                // unchanged.
                if (recordResponseData.code.equals(com.valtaria.constant.WebConstant.SERVER_SUCCESS)) {
                    loadingImage.setVisibility(View.INVISIBLE);
                    stopLoadingAnim();
                    audioLayout.setVisibility(View.VISIBLE);
                    audioLayout.setClickable(true);
                    nextStep.setVisibility(View.VISIBLE);
                    nextStep.setClickable(true);
                    recordButton.setClickable(true);
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    // urlKey takes the audioUrlCode value, so the next re-record upload sends the
                    // audio code returned by this upload.
                    urlKey = recordResponseData.data.audioUrlCode;
                    audioStrResult = recordResponseData.data.audioStrResult;
                    audioUrlCode = recordResponseData.data.audioUrlCode;
                    nlpModelResult = recordResponseData.data.nlpModelResult;
                    nlpResult = recordResponseData.data.nlpResult;
                    Log.d(TAG, "查看获取到的URLKey" + recordResponseData.data.urlKey);
                    nextPage();
                } else {
                    showText.setText("按住录音");
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    stopLoadingAnim();
                    loadingImage.setVisibility(View.INVISIBLE);
                    AppUtils.Toast(AbNormalReason.this, recordResponseData.msg);
                }
            }
        });
    }

    /**
     * Posts the field key, session id and the four analysis values from the last upload, with a
     * blocking progress view shown until either callback dismisses it. The server's
     * abnormalFinished value selects the next screen, and finishActivity closes this one after the
     * new activity starts.
     */
    protected void nextPage() {
        String url_new = com.valtaria.constant.WebConstant.SERVER_URL + "/updateEMDRRecord";
        RequestParams params = new RequestParams();
        params.add("col", filedValue);
        params.add("emdrRecordId", emdrRecordId);
        params.add("audioStrResult", audioStrResult);
        params.add("audioUrlCode", audioUrlCode);
        params.add("nlpModelResult", nlpModelResult);
        params.add("nlpResult", nlpResult);
        Log.d(TAG, "查看emdrId" + emdrRecordId);
        NetworkProgress.show(this);
        AppUtils.newHttpClient().post(url_new, params, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "查看有没有返回信息" + responseString);
                NetworkProgress.dismiss();
                Toast.makeText(AbNormalReason.this, com.valtaria.constant.WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                Log.d(TAG, "查看啊fanhuixinxi " + responseString);
                ServerResponse serverResponse = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if (serverResponse.code.equals(com.valtaria.constant.WebConstant.SERVER_SUCCESS)) {
                    // Comparing the constant against the field keeps a null abnormalFinished from
                    // throwing and sends it down the question-page branch.
                    if (com.valtaria.constant.WebConstant.EMDR_FINISH_FLAG.equals(serverResponse.data.abnormalFinished)) {
                        //直接跳反馈和结束界面
                        Intent intent = new Intent(AbNormalReason.this, com.valtaria.emdr.RecordPage.class);
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        intent.putExtra("filedValue", "endFeel");
                        intent.putExtra("isAbNormal", true);
                        startActivity(intent);
                        finishActivity();
                    } else {
                        //跳到选择界面
                        Intent intent = new Intent(AbNormalReason.this, AbNormalQuestion.class);
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        intent.putExtra("filedValue", filedValue);
                        intent.putExtra("mediaUrl", mediaUrl);
                        startActivity(intent);
                        finishActivity();
                    }
                } else {
                    // Appending an empty string turns a null message into the text null instead of
                    // passing a null to the toast.
                    AppUtils.Toast(AbNormalReason.this, serverResponse.msg + "");
                    showText.setText("按住录音");
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    recordButton.setClickable(true);
                    stopLoadingAnim();
                    loadingImage.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    //播放状态监听
    @Override
    public void onPlayStateChanged(int type, Song song) {
        switch (type) {
            case 5:
                playButton.setImageResource(R.drawable.small_play_blue);
                break;
            // The first state-7 callback, which comes from the guide audio, only sets the flag;
            // later ones reset the icon to play.
            case 7:
                if (isTitleAudioListened) {
                    playButton.setImageResource(R.drawable.small_play_blue);
                } else {
                    isTitleAudioListened = true;
                }
                break;
            case 4:
                Log.d("tag", "开始播放");
                // The pause icon is shown only after the flag is set, so starting the guide audio
                // on entry leaves the play button as it was.
                if (isTitleAudioListened) {
                    playButton.setImageResource(R.drawable.small_pause_blue);
                }
                break;
            case 8:
                Log.d("tag", "播放器清除");
                break;
            case -1:
                Log.d("tag", "播放出错");

                break;
            case 3:
                // Playback is started from this callback rather than right after dispatch, so
                // every dispatched song begins playing once the player reports state 3.
                PlayManager.getInstance(AbNormalReason.this).startPlay();
                break;
        }
    }

    //录音状态监听，主要是音量监听
    @Override
    public void onProgress(int volume) {
        // Feeds the recorder's volume reports into the waveform view while a recording runs.
        voiceLineView.setVolume(volume);
    }

    //启动加载动画
    protected void startLoadingAnim() {
        lin = new LinearInterpolator();//设置插值器
        rotate.setInterpolator(lin);
        rotate.setDuration(1500);//设置动画持续周期
        rotate.setRepeatCount(-1);//设置重复次数
        rotate.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        rotate.setStartOffset(1);//执行前的等待时间
        loadingImage.setAnimation(rotate);
        if (rotate != null) {//开始动画
            loadingImage.startAnimation(rotate);
        } else {
            loadingImage.setAnimation(rotate);
            loadingImage.startAnimation(rotate);
        }
    }

    //停止加载动画
    protected void stopLoadingAnim() {
        loadingImage.clearAnimation();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    //退出提示框
    protected void showExitDialog() {
        final Dialog exitDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        exitDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueLayout = exitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelLayout = exitDialog.findViewById(R.id.cancelButton);

        TextView showText = exitDialog.findViewById(R.id.showText);
        TextView negativeText = exitDialog.findViewById(R.id.negativeText);
        TextView positiveText = exitDialog.findViewById(R.id.positiveText);

        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");

        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finishActivity();
            }
        });
        exitDialog.setCancelable(true);
        exitDialog.show();
    }

    //退出页面
    protected void finishActivity() {
        PlayManager.getInstance(this).unregisterCallback(AbNormalReason.this);
        AudioUtil.getInstance("testRecord", "testRecord").unregisterProgressCallback(AbNormalReason.this);
        if (!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(AbNormalReason.this);
        AudioUtil.getInstance("testRecord", "testRecord").unregisterProgressCallback(AbNormalReason.this);
    }

    //获取音频地址
    protected void getTitleAudioUrl() {
        String url = com.valtaria.constant.WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", "sayReason");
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
                // Comparing the constant against the code keeps a null code from throwing; a
                // failed or non-success response leaves the intent-based title and plays nothing.
                if (com.valtaria.constant.WebConstant.SERVER_SUCCESS.equals(serverResponse.code)) {
                    String titleStr = serverResponse.data.getTitleStr();
                    titleText.setText(titleStr);

                    titleAudioUrl = serverResponse.data.getTitleAudioUrl();
                    String coverFileUrl = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    if (AppUtils.checkFiles(coverFileUrl) && dataBaseUtil.queryMusic(AbNormalReason.this, coverFileUrl)) {
                        Log.d(TAG, "播放了本地文件");
                        song = new Song(new Bundle());
                        // The cached copy is found by joining the local music directory with the
                        // encoded name, the same name passed to downloadFile in the other branch.
                        song.setPath(com.valtaria.constant.WebConstant.LOCAL_MUSIC_FILE_PATH + coverFileUrl);

                        PlayManager.getInstance(AbNormalReason.this).dispatch(song, TAG);
                    } else {
                        Log.d(TAG, "在线播放");
                        httpFileUtil.downloadFile(AbNormalReason.this, titleAudioUrl, coverFileUrl);

                        // Both branches store the guide audio in song, so the play button will see
                        // a path other than audioPath and take its stop-and-switch branch.
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);

                        song.setTitle("引导音频");
                        PlayManager.getInstance(AbNormalReason.this).dispatch(song, "123");
                    }
                }
            }
        });
    }

}
