/*
 * Runs one voice-recording step of a guided EMDR session: it plays a spoken prompt, records the
 * user's answer with a hold-to-talk button, uploads the WAV for analysis, and after the user
 * confirms, saves the analysis to the server and opens the next step. Control runs from onCreate
 * (views, intent extras, prompt audio, player and recorder callbacks) to the touch listener, which
 * starts and stops AudioUtil and a 30-second CountDownTimer, then to upLoadMusic, nextStep and
 * finally toNextPage. The step is chosen by filedValue, which selects both the prompt fetched from
 * the server and the page opened next. Shared flags (isRecording, cancelRecord, interruptedRecord,
 * reRecord) are written by the touch listener and the timer, so each take is uploaded exactly
 * once.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.valtaria.emdr.constant.ServerResponse;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.stable.constant.MusicListResult;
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
import java.util.Random;

/**
 * Receives player state changes through PlayManager.Callback and live recording levels through
 * AudioUtil.ProgressCallback, which drive the play icon and the volume line.
 */
public class RecordPage extends Activity implements PlayManager.Callback, AudioUtil.ProgressCallback {

    /**
     * Passed through unchanged to StablePage or FinishPage when the last step ends with an
     * abnormal result.
     */
    String abNormalType = "";
    ImageView close;

    RelativeLayout recordButton;
    TextView showText;
    static VoiceLineView voiceLineView;
    RelativeLayout audioLayout;
    ImageView playButton;
    TextView audioLength;
    ImageView loadingImage;
    Button nextStep;
    RelativeLayout nextArea;
    TextView titleText;
    TextView countTimer;

    String TAG = "EMDR_RecordPage";

    String filePath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Record/testRecord.pcm";
    /**
     * The recording that is uploaded and played back; the play handlers compare a song's path to
     * this string to tell the user's take apart from the prompt audio.
     */
    String audioPath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Record/testRecord.wav";

    /**
     * True only between ACTION_DOWN and either ACTION_UP or the timer's onFinish; the timer checks
     * it so that it does not stop or upload a take that has already ended.
     */
    boolean isRecording = false;
    /**
     * Set by an upward swipe during a take and cleared on the next press; a cancelled take is
     * stopped but never uploaded.
     */
    boolean cancelRecord = false;

    /**
     * The song last handed to PlayManager, either the prompt (local file or stream URL) or the
     * recording at audioPath.
     */
    Song song;

    /**
     * Plain int constants used as player states for mediaPlayerState, which onPlayStateChanged
     * updates.
     */
    int isPrepared = 0;
    int isPlaying = 1;
    int isPause = 2;
    int isFinish = 3;
    int mediaPlayerState = isPrepared;

//    response返回的参数
    String audioStrResult;
    /**
     * Filled from a successful upload and sent unchanged by nextStep; they stay null until the
     * first upload succeeds.
     */
    String audioUrlCode;
    String nlpModelResult;
    String nlpResult;

    /**
     * Y of the finger at ACTION_DOWN, compared with later MOVE events to detect the cancel swipe.
     */
    float DownY;
    /**
     * Wall-clock start of the current take; getRecordDuration subtracts it from the time of the
     * call, so a take has to start before its length is read.
     */
    Date curDate;
    Date endDate;
    LinearInterpolator lin;
    /**
     * Turns the loading image one full revolution about its own centre; startLoadingAnim sets its
     * timing.
     */
    RotateAnimation rotate = new RotateAnimation(0, 360,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);

    //    发送数据
    String emdrRecordId = "";
    /**
     * audioUrlCode of the last successful upload, sent back as urlKey when the user records again.
     */
    String urlKey = "";
    /**
     * Becomes true after the first upload request of this page, so every later take sends urlKey.
     */
    boolean reRecord = false;
    /**
     * Name of the session step this page records; the initial value is replaced by the intent
     * extra, and getData sets it back to this default when the extra is missing or empty.
     */
    String filedValue = "targetEvent";

//    一些需要传参的值
    String mediaUrl = "";
    /**
     * Set by the caller; for the endFeel step it chooses between the relaxation dialog and the
     * harvest step.
     */
    boolean isAbNormal = false;
    String conclusionText = "";

    /**
     * Set when the 30-second timer ends a take and has already started the upload, so the later
     * ACTION_UP does not upload it a second time; reset on each press.
     */
    boolean interruptedRecord = false;
    CountDownTimer countDownTimer;

    /**
     * Static handler that takes a volume level from Message.what and passes it to the shared
     * VoiceLineView.
     */
    public static Handler myHandler = new Handler() {

        //覆写这个方法，处理消息
        public void handleMessage(android.os.Message msg) {
            voiceLineView.setVolume(msg.what);
            super.handleMessage(msg);

        }
    };

    /**
     * Media URL picked by getStableList; if it stays empty, the confirm dialog uses
     * WebConstant.CONNECTION_MUSIC_URL instead.
     */
    String stableUrl = "";

    String titleAudioUrl = "";
    String titleStr = "";
    /**
     * False while the opening prompt still plays; the first playback end callback sets it, and so
     * does the user stopping the prompt by tapping play. Until then, player callbacks do not
     * change the play icon.
     */
    boolean isTitleAudioListened = false;

    /**
     * Prompt for the step after this one, returned by the save request and passed on to the next
     * page, which then skips fetching its own prompt.
     */
    String nextTitleAudioUrl = "";
    String nextTitleStr = "";

    String confidence = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this page is shown, so the display does not sleep during a
        // take or playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_record_activity);
        initView();
        // Reads the extras and starts the prompt audio before the callbacks below are registered.
        getData();
        AudioUtil.getInstance("testRecord", "testRecord");
        PlayManager.getInstance(this).registerCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").registerProgressCallback(this);

        // Fetches the relaxation list early so that stableUrl is usually ready before the final
        // dialog needs it.
        getStableList();

        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hold to record, release to stop and upload, and swipe up more than 400 px while
                // holding to cancel.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The next button stays hidden from each press until an upload of the new
                        // take succeeds, so the saved results always come from the latest analysed
                        // take.
                        nextStep.setClickable(false);
                        nextStep.setVisibility(View.INVISIBLE);
                        showText.setText("松开结束，上滑取消");
                        DownY = event.getY();
                        curDate = new Date(System.currentTimeMillis());
                        // The recorder starts before the flags are reset; interruptedRecord is
                        // cleared here so that a timeout from an earlier take cannot suppress this
                        // upload.
                        AudioUtil.getInstance("testRecord", "testRecord").startRecord();
                        interruptedRecord = false;
                        voiceLineView.setVisibility(View.VISIBLE);
                        audioLayout.setVisibility(View.INVISIBLE);
                        audioLayout.setClickable(false);
                        isRecording = true;
                        cancelRecord = false;
                        // Restarts the 30-second limit for this take.
                        startCount();
                        break;
                    case MotionEvent.ACTION_UP:
                        AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                        isRecording = false;
                        voiceLineView.setVisibility(View.INVISIBLE);
                        if (cancelRecord) {
                            showText.setText("按住录音");
                        } else {
                            // Milliseconds since ACTION_DOWN; for example, a press at 10,000 ms
                            // and a release at 10,800 ms gives 800, which is below the 1000 ms
                            // minimum, so the take is discarded.
                            long time = getRecordDuration();
                            if (time < 1000) {
                                loadingImage.setVisibility(View.VISIBLE);
                                startLoadingAnim();
                                loadingImage.setVisibility(View.INVISIBLE);
                                stopLoadingAnim();
                                AppUtils.Toast(RecordPage.this, "录音时间太短");
                                showText.setText("按住重录");
                            } else {
//                            上传服务器处理
                                if (!interruptedRecord) {
                                    audioLength.setText(AppUtils.timeParse(time));
                                    loadingImage.setVisibility(View.VISIBLE);
                                    startLoadingAnim();
                                    recordButton.setVisibility(View.INVISIBLE);
                                    showText.setVisibility(View.INVISIBLE);
                                    isRecording = false;
                                    // The upload runs asynchronously; the record button and hint
                                    // stay hidden until it returns success or failure.
                                    upLoadMusic();
                                    showText.setText("按住重录");
                                    // Set after the request is built, so the first take of the
                                    // page is sent without urlKey.
                                    reRecord = true;
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentY = event.getY();
                        // Screen Y grows downward, so this is the upward distance: pressed at
                        // y=900 and moved to y=450 gives 450 > 400, which cancels. Moving back
                        // down does not clear the flag.
                        if (DownY - currentY > 400.0f) {
                            showText.setText("松开手指，取消录音");
                            cancelRecord = true;
                        }
                        break;
                }
                // Returning true consumes ACTION_DOWN, which is needed to receive the MOVE and UP
                // events of the same gesture.
                return true;
            }
        });
        // Toggles playback of the user's take. If the current song is the take, it pauses or
        // dispatches it again. Otherwise (prompt audio or nothing loaded) it stops and releases
        // any prompt that is playing, marks the prompt as listened so icon updates resume, and
        // dispatches the take.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (song != null && song.getPath() != null) {
                    if (audioPath.equals(song.getPath())) {
                        if (PlayManager.getInstance(RecordPage.this).isPlaying()) {
                            PlayManager.getInstance(RecordPage.this).pause();
                        } else {
                            PlayManager.getInstance(RecordPage.this).dispatch(song,TAG);
                        }
                    } else {
                        if (PlayManager.getInstance(RecordPage.this).isPlaying()) {
                            PlayManager.getInstance(RecordPage.this).stop();
                            PlayManager.getInstance(RecordPage.this).release();
                            isTitleAudioListened = true;
                        }
                        song = new Song(new Bundle());
                        song.setPath(audioPath);
                        PlayManager.getInstance(RecordPage.this).dispatch(song,TAG);
                    }
                } else {
                    if (PlayManager.getInstance(RecordPage.this).isPlaying()) {
                        PlayManager.getInstance(RecordPage.this).stop();
                        PlayManager.getInstance(RecordPage.this).release();
                        isTitleAudioListened = true;
                    }
                    song = new Song(new Bundle());
                    song.setPath(audioPath);
                    PlayManager.getInstance(RecordPage.this).dispatch(song,TAG);
                }
            }
        });
        // Same play or pause logic as playButton, so tapping anywhere on the audio strip behaves
        // like the icon.
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (song != null && song.getPath() != null) {
                    if (audioPath.equals(song.getPath())) {
                        if (PlayManager.getInstance(RecordPage.this).isPlaying()) {
                            PlayManager.getInstance(RecordPage.this).pause();
                        } else {
                            PlayManager.getInstance(RecordPage.this).dispatch(song,TAG);
                        }
                    } else {
                        if (PlayManager.getInstance(RecordPage.this).isPlaying()) {
                            PlayManager.getInstance(RecordPage.this).stop();
                            PlayManager.getInstance(RecordPage.this).release();
                            isTitleAudioListened = true;
                        }
                        song = new Song(new Bundle());
                        song.setPath(audioPath);
                        PlayManager.getInstance(RecordPage.this).dispatch(song,TAG);
                    }
                } else {
                    if (PlayManager.getInstance(RecordPage.this).isPlaying()) {
                        PlayManager.getInstance(RecordPage.this).stop();
                        PlayManager.getInstance(RecordPage.this).release();
                        isTitleAudioListened = true;
                    }
                    song = new Song(new Bundle());
                    song.setPath(audioPath);
                    PlayManager.getInstance(RecordPage.this).dispatch(song,TAG);
                }
            }
        });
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

    /**
     * Starts the per-take timer that shows the countdown text and ends a take that runs the full
     * 30 seconds.
     */
    protected void startCount() {
        // Caps one take at 30 s, ticking every second for the on-screen countdown. The previous
        // take's countdown is cancelled first, so it cannot end this take early.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!cancelRecord && isRecording) {
                    // Shows whole seconds left only in the last five; for example, 5400 ms left
                    // shows 5, and 999 ms left shows 0.
                    if (millisUntilFinished < 6000) {
                        long mill = millisUntilFinished / 1000;
                        countTimer.setVisibility(View.VISIBLE);
                        countTimer.setText("还可以说" + String.valueOf(mill) + "秒");
                    } else {
                        countTimer.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Stops this timer once the take is cancelled or released, so its onFinish
                    // does not later stop or upload anything.
                    cancel();
                    countTimer.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFinish() {
                countTimer.setVisibility(View.INVISIBLE);
                // A take held for the full 30 s is ended here as if the finger had been lifted,
                // and the result is uploaded; interruptedRecord tells the later ACTION_UP not to
                // upload again.
                if (!cancelRecord && isRecording) {
                    isRecording = false;
                    AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                    voiceLineView.setVisibility(View.INVISIBLE);
                    interruptedRecord = true;
                    loadingImage.setVisibility(View.VISIBLE);
                    startLoadingAnim();
                    long time = getRecordDuration();
                    audioLength.setText(AppUtils.timeParse(time));
                    recordButton.setVisibility(View.INVISIBLE);
                    showText.setVisibility(View.INVISIBLE);
                    upLoadMusic();
                    showText.setText("按住重录");
                    reRecord = true;
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Leaves the page: detaches both callbacks and stops and releases the shared player if it
     * still holds a song, so prompt or take audio does not keep playing on the next page.
     */
    protected void finishActivity() {
        PlayManager.getInstance(this).unregisterCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").unregisterProgressCallback(this);
        if (!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        RecordPage.this.finish();
    }

    /**
     * Also stores the end time in endDate; this relies on curDate being set by the most recent
     * ACTION_DOWN.
     */
    protected long getRecordDuration() {
        endDate = new Date(System.currentTimeMillis());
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

    /**
     * Detaches the callbacks even when the page closes without finishActivity; after
     * finishActivity these calls repeat the same unregistering.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").unregisterProgressCallback(this);
    }

    protected void initView() {
        recordButton = (RelativeLayout) findViewById(R.id.recordButton);
        showText = (TextView) findViewById(R.id.showText);
        voiceLineView = (VoiceLineView) findViewById(R.id.recordTest_voiceLine);
        audioLayout = (RelativeLayout) findViewById(R.id.audioLayout);
        playButton = (ImageView) findViewById(R.id.playAudio);
        audioLength = (TextView) findViewById(R.id.audioLength);
        loadingImage = (ImageView) findViewById(R.id.loadingImage);
        nextStep = (Button) findViewById(R.id.nextStep);
        nextArea = (RelativeLayout) findViewById(R.id.nextArea);
        close = (ImageView) findViewById(R.id.close);
        titleText = (TextView) findViewById(R.id.titleText);
        countTimer = (TextView) findViewById(R.id.countTimer);
    }

    /**
     * Reads the step parameters from the launching intent and starts the prompt: it plays the
     * given prompt URL, or asks the server for one when none was passed.
     */
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            filedValue = intent.getStringExtra("filedValue");
            isAbNormal = intent.getBooleanExtra("isAbNormal", false);
            abNormalType = intent.getStringExtra("abNormalType");
            conclusionText = intent.getStringExtra("conclusionText");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
        }
        // getStringExtra returns null for a missing extra, so the step defaults to targetEvent
        // when the caller gave none.
        if (TextUtils.isEmpty(filedValue)) {
            filedValue = "targetEvent";
        }
        if (titleAudioUrl != null && !TextUtils.isEmpty(titleAudioUrl)) {
            // The cache file name is the prompt URL's bytes in URL-safe Base64 without line
            // breaks, so each URL maps to one stable file name with no path separators.
            String titleName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil httpFileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil = new DataBaseUtil();
            // Plays the local copy only when the file exists and the database has an entry for it;
            // otherwise it streams the URL and starts a download to that name for the next visit.
            if (AppUtils.checkFiles(titleName) && dataBaseUtil.queryMusic(this, titleName)) {
                Log.d(TAG, "播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + titleName);
                PlayManager.getInstance(this).dispatch(song,TAG);
            } else {
                Log.d(TAG, "在线播放");
                httpFileUtil.downloadFile(this, titleAudioUrl, titleName);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }
        } else {
            getTitleAudioUrl();
        }
        if (titleStr != null && !TextUtils.isEmpty(titleStr)) {
            titleText.setText(titleStr);
        }
    }

    /**
     * Posts the take at audioPath as a multipart "file" to /file/analysis. On success it stores
     * the analysis fields for nextStep and shows playback and the next button; on failure it
     * brings back the record button with the initial hint.
     */
    protected void upLoadMusic() {
        String url = WebConstant.SERVER_URL + "/file/analysis";
        File file = new File(audioPath);
        RequestParams params = new RequestParams();
        try {
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (reRecord) {
            params.add("urlKey", urlKey);
            Log.d(TAG, "查看有没有放urlKey" + urlKey);
        }
        Log.d(TAG, "查看recordId" + emdrRecordId);

        Log.d(TAG, "查看信息" + params.toString());
        AppUtils.newHttpClient().post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "查看失败信息的返回" + responseString);
                Toast.makeText(RecordPage.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                showText.setText("按住录音");
                recordButton.setVisibility(View.VISIBLE);
                showText.setVisibility(View.VISIBLE);
                stopLoadingAnim();
                loadingImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "文件上传成功" + responseString);
                RecordResponseData data = AppUtils.newGson().fromJson(responseString, RecordResponseData.class);
                if (data.code.equals(WebConstant.SERVER_SUCCESS)) {
                    loadingImage.setVisibility(View.INVISIBLE);
                    stopLoadingAnim();
                    audioLayout.setVisibility(View.VISIBLE);
                    audioLayout.setClickable(true);
                    nextStep.setVisibility(View.VISIBLE);
                    nextStep.setClickable(true);
                    recordButton.setClickable(true);
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    // urlKey takes the returned audioUrlCode, which the next take sends back as
                    // urlKey.
                    urlKey = data.data.audioUrlCode;
                    audioStrResult = data.data.audioStrResult;
                    audioUrlCode = data.data.audioUrlCode;
                    nlpModelResult = data.data.nlpModelResult;
                    nlpResult = data.data.nlpResult;
                    confidence = data.data.confidence;
                    Log.d(TAG, "查看获取到的URLKey" + data.data.urlKey);
                } else {
                    showText.setText("按住录音");
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    stopLoadingAnim();
                    loadingImage.setVisibility(View.INVISIBLE);
                    AppUtils.Toast(RecordPage.this, data.msg);
                }
            }
        });
    }

    /**
     * Saves this step's analysis under column filedValue of the session record, with a blocking
     * progress indicator. On success it takes the returned record id, media URL and the next
     * step's prompt, then navigates.
     */
    protected void nextStep() {
        String url = WebConstant.SERVER_URL + "/updateEMDRRecord";
        RequestParams params = new RequestParams();
        params.add("col", filedValue);
        params.add("emdrRecordId", emdrRecordId);
        params.add("audioStrResult", audioStrResult);
        params.add("audioUrlCode", audioUrlCode);
        params.add("nlpModelResult", nlpModelResult);
        params.add("nlpResult", nlpResult);
        params.add("confidence", confidence);
        NetworkProgress.show(this);
        AppUtils.newHttpClient().post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                NetworkProgress.dismiss();
                AppUtils.Toast(RecordPage.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                Log.d(TAG, "服务器的返回= " + responseString);
                ServerResponse response = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if (response.code.equals(WebConstant.SERVER_SUCCESS)) {
                    emdrRecordId = response.data.getEmdrRecordId();
                    mediaUrl = response.data.getMediaUrl();
                    // The next prompt is optional; when absent, the next-prompt fields keep their
                    // empty defaults and the next page fetches its own prompt.
                    if (response.data.nextEMDRResult != null) {
                        nextTitleAudioUrl = response.data.nextEMDRResult.titleAudioUrl;
                        nextTitleStr = response.data.nextEMDRResult.titleStr;
                    }
                    toNextPage();
                } else {
                    AppUtils.Toast(RecordPage.this, "" + response.msg);
                }
            }
        });
    }

    /**
     * Routes by the current step: targetEvent and memory open another RecordPage for the following
     * step, badPicture opens CognitionPage, emotion opens LevelPickerActivity, bodyFeel opens
     * StimulatePage with mediaUrl, endFeel goes to the harvest step or the relaxation dialog, and
     * harvest opens FinishPage. Any other value leaves the user on this page.
     */
    protected void toNextPage() {
        if (filedValue.equals("targetEvent") || filedValue.equals("memory") ) {
            Log.d(TAG, "查看是否进入此跳转页面");
            Intent intent = new Intent(RecordPage.this, RecordPage.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            String targetValue = getNextPageValue(filedValue);
            Log.d(TAG, "查看下一个页面的value" + targetValue);
            intent.putExtra("filedValue", targetValue);
            intent.putExtra("titleAudioUrl", nextTitleAudioUrl);
            intent.putExtra("titleStr", nextTitleStr);
            startActivity(intent);
            finishActivity();
        } else if (filedValue.equals("badPicture")) {
            Intent intent = new Intent(RecordPage.this, CognitionPage.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            String targetValue = getNextPageValue(filedValue);
            intent.putExtra("filedValue", targetValue);
            intent.putExtra("firstQuestion", true);
            intent.putExtra("titleAudioUrl", nextTitleAudioUrl);
            intent.putExtra("titleStr", nextTitleStr);
            startActivity(intent);
            finishActivity();
        } else if (filedValue.equals("emotion")) {
            Intent intent = new Intent(RecordPage.this, LevelPickerActivity.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            String targetValue = getNextPageValue(filedValue);
            intent.putExtra("filedValue", targetValue);
            intent.putExtra("titleAudioUrl", nextTitleAudioUrl);
            intent.putExtra("titleStr", nextTitleStr);
            startActivity(intent);
            finishActivity();
        } else if (filedValue.equals("bodyFeel")) {
            Intent intent = new Intent(RecordPage.this, StimulatePage.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("isFirst", true);
            intent.putExtra("mediaUrl", mediaUrl);
            intent.putExtra("titleAudioUrl", nextTitleAudioUrl);
            intent.putExtra("titleStr", nextTitleStr);
            startActivity(intent);
            finishActivity();
        } else if ("endFeel".equals(filedValue)) {
            // An abnormal session ends through the dialog, which offers a relaxation exercise or
            // finishing directly, instead of the harvest question.
            if (isAbNormal) {
                showConfirmDialog();
            } else {
                Intent intent = new Intent(RecordPage.this, RecordPage.class);
                intent.putExtra("emdrRecordId", emdrRecordId);
                intent.putExtra("filedValue", "harvest");
                intent.putExtra("titleAudioUrl", nextTitleAudioUrl);
                intent.putExtra("titleStr", nextTitleStr);
                startActivity(intent);
                finishActivity();
            }
        } else if ("harvest".equals(filedValue)) {
            Intent intent = new Intent(RecordPage.this, FinishPage.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("titleAudioUrl", nextTitleAudioUrl);
            intent.putExtra("titleStr", nextTitleStr);
            startActivity(intent);
            finishActivity();
        }
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        switch (state) {
            case 4:
                Log.d("tag","开始播放");
                if (isTitleAudioListened) {
                    playButton.setImageResource(R.drawable.small_pause_white);
                    mediaPlayerState = isPlaying;
                }
                break;
            case 3:
                // On state 3 this page asks the manager to start playing the current song.
                PlayManager.getInstance(RecordPage.this).startPlay();
                break;
            case 5:
                playButton.setImageResource(R.drawable.small_play_white);
                mediaPlayerState = isPause;
                break;
            case 7:
                if (isTitleAudioListened) {
                    playButton.setImageResource(R.drawable.small_play_white);
                } else {
                    // The first end callback comes from the prompt, so it only marks the prompt as
                    // heard and leaves the icon unchanged.
                    isTitleAudioListened = true;
                }
                break;
            case -1:
                Log.d("tag","播放出错");
                break;
            case 8:
                Log.d("tag","播放器清除");
                break;
        }
    }


    @Override
    public void onShutdown() {

    }

    /**
     * Recorder level callback; it forwards the level straight to the volume line.
     */
    @Override
    public void onProgress(int volume) {
        RecordPage.voiceLineView.setVolume(volume);
    }

    /**
     * Runnable that posts a level to myHandler as Message.what, so the VoiceLineView is updated on
     * the handler's thread.
     */
    public static class isRecord implements Runnable {
        private int db;

        public isRecord(int db) {
            this.db=db;
        }


        @Override
        public void run() {
            myHandler.sendEmptyMessage(db);

        }

    }

    protected void startLoadingAnim() {
        lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        // One turn every 1.5 s, repeated without end (-1 is Animation.INFINITE) until
        // stopLoadingAnim clears it.
        rotate.setDuration(1500);
        rotate.setRepeatCount(-1);
        rotate.setFillAfter(true);
        rotate.setStartOffset(1);
        loadingImage.setAnimation(rotate);
        if(rotate != null){
            loadingImage.startAnimation(rotate);
        }
        else {
            loadingImage.setAnimation(rotate);
            loadingImage.startAnimation(rotate);
        }
    }

    protected void stopLoadingAnim() {
        loadingImage.clearAnimation();
    }

//    根据当前的value得出下一个页面的value值
    protected String getNextPageValue(String value) {
        String returnValue = "";
        if (value.equals("targetEvent")) {
            returnValue = "memory";
        } else if (value.equals("memory")) {
            returnValue = "badPicture";
        } else if (value.equals("badPicture")) {
            returnValue = "badCognition";
        } else if (value.equals("emotion")) {
            returnValue = "worryLevel";
        } else if (value.equals("badCognition")) {
            returnValue = "goodCognition";
        }
        return returnValue;
    }

    /**
     * Offers a relaxation exercise before ending. Continue opens StablePage with the picked
     * relaxation URL, or the default URL when none was picked; cancel goes straight to FinishPage.
     * Both pass the abnormal flags and conclusion through.
     */
    protected void showConfirmDialog() {
        final Dialog confirmDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        confirmDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout) confirmDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout) confirmDialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView) confirmDialog.findViewById(R.id.showText);
        showText.setText("在我们结束治疗之前，我建议我们来做一下放松练习。");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                Intent intent = new Intent(RecordPage.this, StablePage.class);
                intent.putExtra("emdrRecordId", emdrRecordId);
                intent.putExtra("conclusionText", conclusionText);
                intent.putExtra("isAbNormal", true);
                intent.putExtra("abNormalType", abNormalType);
                if (stableUrl != null && !TextUtils.isEmpty(stableUrl)) {
                    intent.putExtra("mediaUrl", stableUrl);
                } else {
                    intent.putExtra("mediaUrl", WebConstant.CONNECTION_MUSIC_URL);
                }
                startActivity(intent);
                finishActivity();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                Intent intent = new Intent(RecordPage.this, FinishPage.class);
                intent.putExtra("emdrRecordId", emdrRecordId);
                intent.putExtra("isAbNormal", true);
                intent.putExtra("abNormalType", abNormalType);
                intent.putExtra("conclusionText", conclusionText);
                startActivity(intent);
                finishActivity();
            }
        });
        confirmDialog.setCancelable(true);
        confirmDialog.show();
    }

    /**
     * Fetches the relaxation list and keeps the media URL of a randomly chosen entry among the
     * first three; a failed request leaves stableUrl empty.
     */
    protected void getStableList() {
        String url = WebConstant.SERVER_URL + "/stability/list";
        AppUtils.newHttpClient().get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看返回的列表 " + responseString);
                MusicListResult result = AppUtils.newGson().fromJson(responseString, MusicListResult.class);
                if (result.code.equals(WebConstant.SERVER_SUCCESS)) {
                    Random random = new Random();
                    int index = random.nextInt(3);
                    stableUrl = result.data.get(index).getMediaUrl();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * Back is routed to the exit confirmation instead of closing the page at once.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Asks before leaving the session: the positive button only closes the dialog, and the
     * negative button finishes this page through finishActivity.
     */
    protected void showExitDialog() {
        final Dialog confirmDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        confirmDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout) confirmDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout) confirmDialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView) confirmDialog.findViewById(R.id.showText);
        TextView negativeText = (TextView) confirmDialog.findViewById(R.id.negativeText);
        TextView positiveText = (TextView) confirmDialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                finishActivity();
            }
        });
        confirmDialog.setCancelable(true);
        confirmDialog.show();
    }

    /**
     * Asks the server for this step's prompt text and audio by titleType and record id, shows the
     * text, and plays the audio from the local cache or the stream, like getData. Failure is only
     * logged, so the page works without a prompt.
     */
    protected void getTitleAudioUrl() {
        String url = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", filedValue);
        params.add("emdrRecordId", emdrRecordId);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG,"获取引导音频失败" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG,"查看获取引导页的返回" + responseString);
                ServerResponse response = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(response.code)) {
                    String title = response.data.getTitleStr();
                    titleText.setText(title);
                    titleAudioUrl = response.data.getTitleAudioUrl();
                    String titleName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    if (AppUtils.checkFiles(titleName) && dataBaseUtil.queryMusic(RecordPage.this, titleName)) {
                        Log.d(TAG, "播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + titleName);
                        PlayManager.getInstance(RecordPage.this).dispatch(song,TAG);
                    } else {
                        Log.d(TAG, "在线播放");
                        httpFileUtil.downloadFile(RecordPage.this, titleAudioUrl, titleName);
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        PlayManager.getInstance(RecordPage.this).dispatch(song,TAG);
                    }
                }
            }
        });
    }
}
