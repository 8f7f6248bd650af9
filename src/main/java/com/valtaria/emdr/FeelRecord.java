/*
 * Runs one step of an EMDR desensitization session: it plays a spoken prompt, records the user's
 * spoken answer while a button is held, uploads the recording for analysis, and posts the user's
 * chosen answer to move on. The prompt audio comes either from the launching intent or from a
 * server request. It plays from a local cached copy when one is found, otherwise it streams. The
 * touch handler and the CountDownTimer share the isRecording, cancelRecord and interruptedRecord
 * flags, so each finished take is uploaded once. After a choice button is pressed, the server
 * reply sets desensitizationType, and toNextPage uses it to pick the next screen.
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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.valtaria.R;
import com.valtaria.constant.RecordResponseData;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.constant.JumpPageFlag;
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

/**
 * Acts as the PlayManager callback so that playback states can switch the play icon. It also
 * registers as an AudioUtil progress callback, although both of those callback methods are empty.
 */
public class FeelRecord extends Activity implements PlayManager.Callback, AudioUtil.ProgressCallback {
    RelativeLayout recordButton, audioLayout, nextArea, background;
    TextView showText, audioLength, countTimer, titleText;
    ImageView playButton, loadingImage, close;
    Button nextStep, chooseButton1, chooseButton2, chooseButton3;
    CircleProgressBar circleProgressBar;
    String TAG = "EMDR_FeelRecord";
    Date curDate, endDate;
    float DownY;
    LinearInterpolator lin;
    /**
     * Both paths are fixed, so each take overwrites the files left by the previous one. audioPath
     * is the file that upLoadMusic sends and that the play controls open.
     */
    String filePath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Record/testRecord.pcm";
    String audioPath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Record/testRecord.wav";
    String audioPlayerState = "MPS_UNINIT";
    boolean isRecording = false, cancelRecord = false;
    /**
     * These are the values that onPlayStateChanged writes into mediaPlayerState.
     */
    int isPrepared = 0, isPlaying = 1, isPause = 2, isFinish = 3;
    int mediaPlayerState = 0;
    /**
     * Rotates loadingImage a full turn around its own centre, with the pivot at half its width and
     * height. startLoadingAnim sets its timing and repeat count.
     */
    RotateAnimation rotate = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    String emdrRecordId = "";
    Song song;
    String nlpResult;
    String nlpModelResult;
    /**
     * Starts empty. After a successful upload it holds the returned audioUrlCode, and nextStep
     * overwrites it from the answer reply. It is sent again only when reRecord is true.
     */
    String urlKey = "";
    String desensitizationType = "";
    String mediaUrl = "";
    /**
     * reRecord turns true after the first take is uploaded, so every later upload carries urlKey.
     * interruptedRecord is set when the 30-second timer has already stopped and uploaded the take,
     * so the release that follows does not upload it a second time.
     */
    boolean reRecord = false, interruptedRecord = false;
    String audioUrlCode;
    String audioStrResult, confidence = "", titleAudioUrl = "", titleStr = "";
    /**
     * Stays false while the prompt audio plays, so prompt playback never changes the play icon. It
     * turns true when the prompt completes or when the user starts the recording and that stops
     * the prompt.
     */
    boolean isTitleAudioListened = false;
    String nextTitleAudioUrl = "", nextTitleStr = "";
    /**
     * Kept as a field so that startCount can cancel the timer of the previous press.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole step, including while the user holds the button to
        // record.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_record_feel_activity);
        // initView must run before getData, because getData and the server callback it may start
        // write into titleText.
        initView();

        getData();
        // These registrations are undone in onDestroy and again in finishActivity. Each AudioUtil
        // call in this class passes the same pair of arguments.
        PlayManager.getInstance(this).registerCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").registerProgressCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord");



        // Implements press-and-hold recording. It returns true for every event so that the MOVE
        // and UP events of the same gesture keep arriving.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showText.setText("松开结束，上滑取消");
                        // The press position is saved so that ACTION_MOVE can measure how far the
                        // finger has slid upward. On screen, y decreases upward.
                        DownY = event.getY();
                        // Marks the start time that getRecordDuration subtracts from.
                        curDate = new Date(System.currentTimeMillis());
                        // Cleared on each new press, because a timer timeout on an earlier take
                        // must not suppress this take's upload.
                        interruptedRecord = false;
                        AudioUtil.getInstance("testRecord", "testRecord").startRecord();
                        startCount();
                        // Hides the playback controls while recording, so the earlier take cannot
                        // be played over the recording. A successful upload shows them again.
                        audioLayout.setVisibility(View.INVISIBLE);
                        audioLayout.setClickable(false);
                        isRecording = true;
                        cancelRecord = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float moveY = event.getY();
                        // A slide of more than 400 pixels upward marks the take as cancelled. For
                        // example, pressing at y=900 and moving to y=450 gives 450 > 400. Once
                        // set, the flag stays set until the next press, even if the finger moves
                        // back down.
                        if (DownY - moveY > 400) {
                            showText.setText("松开手指，取消录音");
                            circleProgressBar.setProgress(0);
                            cancelRecord = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // The recorder is stopped on every release, whether the take is kept or
                        // cancelled.
                        AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                        isRecording = false;
                        // For a cancelled take the file is left on disk but not uploaded, and the
                        // prompt reverts to the initial text.
                        if (cancelRecord) {
                            showText.setText("按住录音");
                        } else {
                            long recordDuration = getRecordDuration();

                            // Takes shorter than one second are rejected with a toast and not
                            // uploaded. For example, an 800 ms press gives 800 < 1000.
                            if (recordDuration < 1000) {
                                loadingImage.setVisibility(View.VISIBLE);
                                startLoadingAnim();
                                loadingImage.setVisibility(View.INVISIBLE);
                                stopLoadingAnim();
                                AppUtils.Toast(FeelRecord.this, "录音时间太短");
                                showText.setText("按住重录");
                            } else {
                                // When onFinish has already stopped and uploaded this take at the
                                // 30-second limit, the release only updates isRecording and the
                                // prompt is not resent.
                                if(!interruptedRecord) {
                                    audioLength.setText(AppUtils.timeParse(recordDuration));
                                    loadingImage.setVisibility(View.VISIBLE);
                                    startLoadingAnim();
                                    // The record button and its text stay hidden until the upload
                                    // callback restores them, which blocks a new take during the
                                    // upload.
                                    recordButton.setVisibility(View.INVISIBLE);
                                    showText.setVisibility(View.INVISIBLE);
                                    isRecording = false;
                                    upLoadMusic();
                                    showText.setText("按住重录");
                                    reRecord = true;
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });
        //播放录音
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (song == null || song.getPath() == null || !audioPath.equals(song.getPath())) {
                    if (PlayManager.getInstance(FeelRecord.this).isPlaying()) {
                        PlayManager.getInstance(FeelRecord.this).stop();
                        PlayManager.getInstance(FeelRecord.this).release();
                        // Setting this flag here lets onPlayStateChanged switch the play icon for
                        // the recording, even though the prompt never reported completion.
                        isTitleAudioListened = true;
                    }
                    song = new Song(new Bundle());
                    song.setPath(audioPath);
                    PlayManager.getInstance(FeelRecord.this).dispatch(song, TAG);

                } else {
                    if (PlayManager.getInstance(FeelRecord.this).isPlaying()) {
                        PlayManager.getInstance(FeelRecord.this).pause();
                    } else {
                        PlayManager.getInstance(FeelRecord.this).dispatch(song, TAG);
                    }
                }



            }
        });

        // Same toggle as playButton, so a tap anywhere on the audio row starts, pauses or resumes
        // the uploaded recording.
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (song == null || song.getPath() == null || !audioPath.equals(song.getPath())) {
                    if (PlayManager.getInstance(FeelRecord.this).isPlaying()) {
                        PlayManager.getInstance(FeelRecord.this).stop();
                        PlayManager.getInstance(FeelRecord.this).release();
                        isTitleAudioListened = true;
                    }

                    song = new Song(new Bundle());
                    song.setPath(audioPath);
                    PlayManager.getInstance(FeelRecord.this).dispatch(song, TAG);

                } else {
                    if (PlayManager.getInstance(FeelRecord.this).isPlaying()) {
                        PlayManager.getInstance(FeelRecord.this).pause();
                    } else {
                        PlayManager.getInstance(FeelRecord.this).dispatch(song, TAG);
                    }
                }

            }
        });

        // chooseButton1 and chooseButton2 both send answer "1". chooseButton3, further down, sends
        // "0".
        chooseButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextStep("1");
            }
        });
        chooseButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextStep("1");
            }
        });
        chooseButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //另一个选项
                nextStep("0");
            }
        });
        // Closing asks for confirmation in the same way as the back key.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
    }

    protected void startCount() {
        // Recording is capped at 30 seconds and the ring updates once per second. A tick that
        // finds the press released or cancelled stops its own timer, so a finished take no longer
        // moves the ring. The previous take's timer is cancelled first, so it cannot end this take
        // early.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(30000, 1000) {//30秒，间隔1秒
            @Override
            public void onTick(long millisUntilFinished) {
                if (!cancelRecord && isRecording) {

                    // Elapsed whole seconds are turned into a 0–100 percentage for the ring. For
                    // example, millisUntilFinished = 20000 gives time = 10, a = 0.333 and
                    // leftTime = 33. The first tick arrives with millisUntilFinished close to
                    // 30000, which gives 0.
                    int time = (int) ((30000 - millisUntilFinished) / 1000);
                    double a = time / 30.0;
                    int leftTime = (int) (a * 100);
                    Log.d(TAG, "看看进没进这个方法和进度" + time + "-=====" + a + "leftTime=" + leftTime);
                    circleProgressBar.setProgress(leftTime);
                } else {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                // Acts only if the user is still holding and has not cancelled. It performs the
                // same steps as a kept release, so the duration shown is about 30000 ms. It sets
                // interruptedRecord so that the later ACTION_UP does not upload again.
                if (!cancelRecord && isRecording) {
                    AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                    isRecording = false;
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

    /**
     * Subtracts the ACTION_DOWN time from now. For example, a press at 12.000 s and a call at
     * 14.500 s return 2500 ms. The end time is also kept in endDate.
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
     * Only the callbacks are removed here. Stopping and releasing the player happens in
     * finishActivity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").unregisterProgressCallback(this);
    }

    /**
     * Looks up every view that the handlers use and sets the page background in code.
     */
    protected void initView() {
        recordButton = (RelativeLayout) findViewById(R.id.recordButton);
        audioLayout = (RelativeLayout) findViewById(R.id.audioLayout);
        showText = (TextView) findViewById(R.id.showText);
        playButton = (ImageView) findViewById(R.id.playAudio);
        audioLength = (TextView) findViewById(R.id.audioLength);
        loadingImage = (ImageView) findViewById(R.id.loadingImage);
        nextArea = (RelativeLayout) findViewById(R.id.nextArea);
        close = (ImageView) findViewById(R.id.close);
        titleText = (TextView) findViewById(R.id.titleText);
        background = (RelativeLayout) findViewById(R.id.background);
        circleProgressBar = (CircleProgressBar) findViewById(R.id.recordProgress);
        chooseButton1 = (Button) findViewById(R.id.textButton1);
        chooseButton2 = (Button) findViewById(R.id.textButton2);
        chooseButton3 = (Button) findViewById(R.id.textButton3);
        background.setBackgroundResource(R.drawable.stable_background);
    }

    /**
     * Reads the session id, step type, prompt URL and prompt text from the launching intent. When
     * no prompt URL was passed, getTitleAudioUrl fetches one. Otherwise playback starts at once
     * from the local copy or the network.
     */
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            desensitizationType = intent.getStringExtra("desensitizationType");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");

            if (titleAudioUrl == null || TextUtils.isEmpty(titleAudioUrl)) {
                getTitleAudioUrl();
            } else {
                // The cache key is the URL's bytes in URL-safe Base64 without line breaks, which
                // gives a string usable as a file name. The same key is used for the file check,
                // the database lookup and the download.
                String encodedString = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                HttpFileUtil ht = new HttpFileUtil();
                DataBaseUtil df = new DataBaseUtil();
                // The local copy is used only when both checks pass. Either check failing falls
                // through to streaming.
                if (AppUtils.checkFiles(encodedString) && df.queryMusic(this, encodedString)) {
                    Log.d(TAG, "播放了本地文件");
                    song = new Song(new Bundle());
                    song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + encodedString);
                    PlayManager.getInstance(this).dispatch(song, TAG);
                } else {
                    Log.d(TAG, "在线播放");
                    // Starts a download stored under the key and, at the same time, streams the
                    // prompt from its URL.
                    ht.downloadFile(this, titleAudioUrl, encodedString);

                    song = new Song(new Bundle());
                    song.setPath(titleAudioUrl);
                    PlayManager.getInstance(this).dispatch(song, TAG);
                }
            }
            // A missing or empty title leaves whatever text the layout already shows.
            if (titleStr == null || TextUtils.isEmpty(titleStr)) {
            } else {
                titleText.setText(titleStr);
            }
            if (JumpPageFlag.toNodeQuestion.equals(desensitizationType)) {

            }
        }
    }

    /**
     * Posts the recording at audioPath as the multipart field "file", plus urlKey on a re-record.
     * Success stores the analysis fields and shows the playback row. Failure or a non-success code
     * brings back the record button so the user can try again.
     */
    protected void upLoadMusic() {
        String uploadUrl = WebConstant.SERVER_URL + "/file/analysis";
        File file = new File(audioPath);
        RequestParams params = new RequestParams();
        // If the file cannot be opened, the stack trace is printed and the post still goes out
        // without a file part.
        try {
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // This is false for the first upload in this activity and true for every later one.
        if (reRecord) {
            params.add("urlKey", urlKey);
            Log.d(TAG, "查看有没有放urlKey" + urlKey);
        }

        Log.d(TAG, "查看recordId" + emdrRecordId);
        Log.d(TAG, "查看信息" + params.toString());
        AppUtils.newHttpClient().post(uploadUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.d(TAG, "查看失败信息的返回" + response);
                Toast.makeText(FeelRecord.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                showText.setText("按住录音");
                recordButton.setVisibility(View.VISIBLE);
                showText.setVisibility(View.VISIBLE);
                stopLoadingAnim();
                loadingImage.setVisibility(View.INVISIBLE);
                // The progress ring is reset so that the next take starts from zero.
                circleProgressBar.setProgress(0);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.d(TAG, "文件上传成功");
                // The JSON body is parsed with Gson, and its code is compared with SERVER_SUCCESS
                // to choose the branch.
                RecordResponseData result = AppUtils.newGson().fromJson(response, RecordResponseData.class);
                circleProgressBar.setProgress(0);
                Log.d(TAG, "服务器的返回= " + response);
                if (result.code.equals(WebConstant.SERVER_SUCCESS)) {
                    loadingImage.setVisibility(View.INVISIBLE);
                    stopLoadingAnim();
                    // The playback row becomes visible and clickable only here, so the user can
                    // replay only a take the server accepted.
                    audioLayout.setVisibility(View.VISIBLE);
                    audioLayout.setClickable(true);
                    recordButton.setClickable(true);
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    // urlKey and audioUrlCode both receive audioUrlCode. urlKey is the value the
                    // next upload sends.
                    urlKey = result.data.audioUrlCode;
                    audioStrResult = result.data.audioStrResult;
                    audioUrlCode = result.data.audioUrlCode;
                    nlpModelResult = result.data.nlpModelResult;
                    nlpResult = result.data.nlpResult;
                    confidence = result.data.confidence;
                    Log.d(TAG, "查看获取到的URLKey" + result.data.urlKey);
                } else {
                    showText.setText("按住录音");
                    recordButton.setVisibility(View.VISIBLE);
                    showText.setVisibility(View.VISIBLE);
                    stopLoadingAnim();
                    loadingImage.setVisibility(View.INVISIBLE);
                    AppUtils.Toast(FeelRecord.this, result.msg);
                }
            }
        });
    }


    /**
     * Posts the session id, the current step type and the chosen answer. A progress dialog stays
     * up until either callback dismisses it.
     */
    protected void nextStep(String answer) {

        String nextUrl = WebConstant.SERVER_URL + "/desensitization/choose/answer";
        Log.d(TAG, "看看点击的值" + answer);
        RequestParams params = new RequestParams();
        params.add("emdrRecordId", emdrRecordId);
        params.add("desensitizationType", desensitizationType);
        params.add("answer", answer);
        NetworkProgress.show(this);
        Log.d(TAG, "查看信息类型type= " + desensitizationType);
        AppUtils.newHttpClient().post(nextUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                NetworkProgress.dismiss();
                Log.d(TAG, "查看有没有返回信息" + response);
                Toast.makeText(FeelRecord.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                NetworkProgress.dismiss();
                ServerResponse serverResponse = AppUtils.newGson().fromJson(response, ServerResponse.class);
                Log.d(TAG, "查看返回信息" + response);
                if (serverResponse.code.equals(WebConstant.SERVER_SUCCESS)) {
                    // When abnormalFinished equals EMDR_FINISH_FLAG, the session ends early.
                    // RecordPage opens with filedValue "endFeel" and isAbNormal true.
                    if (WebConstant.EMDR_FINISH_FLAG.equals(serverResponse.data.abnormalFinished)) {
                        Log.d(TAG, "要走异常结束");
                        Intent intent = new Intent(FeelRecord.this, RecordPage.class);
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        intent.putExtra("filedValue", "endFeel");
                        intent.putExtra("isAbNormal", true);
                        startActivity(intent);
                        finishActivity();
                    } else {
                        // Otherwise the reply overwrites the session fields, including the next
                        // prompt from nextEMDRResult, and toNextPage reads them.
                        emdrRecordId = serverResponse.data.getEmdrRecordId();
                        urlKey = serverResponse.data.getUrlKey();
                        desensitizationType = serverResponse.data.desensitizationType;
                        mediaUrl = serverResponse.data.getMediaUrl();
                        nextTitleAudioUrl = serverResponse.data.nextEMDRResult.titleAudioUrl;
                        nextTitleStr = serverResponse.data.nextEMDRResult.titleStr;
                        toNextPage();
                    }
                } else {
                    AppUtils.Toast(FeelRecord.this, "" + serverResponse.msg);
                }

            }
        });
    }

    /**
     * Routes on the step type the server returned. toNodeQuestion opens another FeelRecord and
     * toUpdateWorryLevel opens UpdateWorryLevel, both with the prompt under titleAudioUrl and
     * titleStr. Any other value opens StimulatePage with mediaUrl and the prompt under
     * nextTitleAudioUrl and nextTitleStr. Each branch closes this screen through finishActivity,
     * which also stops playback.
     */
    protected void toNextPage() {
        if (JumpPageFlag.toNodeQuestion.equals(desensitizationType)) {
            Intent intent = new Intent(FeelRecord.this, FeelRecord.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("desensitizationType", desensitizationType);
            intent.putExtra("titleAudioUrl", nextTitleAudioUrl);
            intent.putExtra("titleStr", nextTitleStr);
            startActivity(intent);
            finishActivity();
        } else if (JumpPageFlag.toUpdateWorryLevel.equals(desensitizationType)) {
            Intent intent = new Intent(FeelRecord.this, UpdateWorryLevel.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("desensitizationType", desensitizationType);
            intent.putExtra("titleAudioUrl", nextTitleAudioUrl);
            intent.putExtra("titleStr", nextTitleStr);
            startActivity(intent);
            finishActivity();
        } else {
            Intent intent = new Intent(FeelRecord.this, StimulatePage.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("desensitizationType", desensitizationType);
            intent.putExtra("mediaUrl", mediaUrl);
            intent.putExtra("nextTitleAudioUrl", nextTitleAudioUrl);
            intent.putExtra("nextTitleStr", nextTitleStr);
            startActivity(intent);
            finishActivity();
        }
        Log.d(TAG, "查看跳转时候的值" + desensitizationType);
    }

    /**
     * Receives numeric states from PlayManager. State 3 starts playback with startPlay. States 4
     * and 7 change the icon only once isTitleAudioListened is true, and state 5 always shows the
     * play icon.
     */
    @Override
    public void onPlayStateChanged(int state, Song song) {
        switch (state) {
            case -1:
                Log.d("tag", "播放出错");
                break;
            case 1:
                break;
            case 3:
                PlayManager.getInstance(this).startPlay();
                break;
            case 4:
                Log.d("tag", "开始播放");
                if (isTitleAudioListened) {
                    playButton.setImageResource(R.drawable.small_pause_blue);
                    mediaPlayerState = isPlaying;
                }
                break;
            case 5:
                playButton.setImageResource(R.drawable.small_play_blue);
                mediaPlayerState = isPause;
                break;
            case 7:
                // The first completion while the flag is false only sets the flag. For example,
                // when the prompt ends the flag turns true and the icon is left alone, and when
                // the recording later ends the icon returns to play.
                if (isTitleAudioListened) {
                    playButton.setImageResource(R.drawable.small_play_blue);
                } else {
                    isTitleAudioListened = true;
                }
                mediaPlayerState = isFinish;
                break;
            case 8:
                Log.d("tag", "播放器清除");
                break;
            default:
                break;
        }
    }

    /**
     * Volume progress from the recorder is not shown on this screen.
     */
    @Override
    public void onProgress(int volume) {

    }

    @Override
    public void onShutdown() {

    }
    /**
     * The same rotate object is configured again on each call and attached to loadingImage, so it
     * spins until stopLoadingAnim clears it. A repeat count of -1 repeats without end.
     */
    protected void startLoadingAnim() {
        lin = new LinearInterpolator();
        rotate.setInterpolator(lin);//不停顿
        rotate.setDuration(1500);//设置动画持续周期
        rotate.setRepeatCount(-1);//设置重复次数
        rotate.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        rotate.setStartOffset(1);//执行前的等待时间
        loadingImage.setAnimation(rotate);
        if (rotate != null) {
            loadingImage.startAnimation(rotate);
        } else {
            loadingImage.setAnimation(rotate);
            loadingImage.startAnimation(rotate);
        }
    }

    /**
     * Clearing the view's animation removes the endless rotation that startLoadingAnim set.
     */
    protected void stopLoadingAnim() {
        loadingImage.clearAnimation();
    }

    /**
     * The back key leads to the exit confirmation instead of closing the step directly.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Builds a full-screen confirmation dialog that warns that progress will not be kept.
     * continueButton only dismisses it, and cancelButton dismisses it and closes the step through
     * finishActivity. The local showText is the dialog's own text view, not the field.
     */
    protected void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout) dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView) dialog.findViewById(R.id.showText);
        TextView negativeText = (TextView) dialog.findViewById(R.id.negativeText);
        TextView positiveText = (TextView) dialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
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
        // Being cancelable lets the back key dismiss the dialog and keep the activity open.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Each screen exit in this class goes through here. It removes the callbacks, stops and
     * releases the player unless it is already released, and then calls finish.
     */
    protected void finishActivity() {
        PlayManager.getInstance(this).unregisterCallback(this);
        AudioUtil.getInstance("testRecord", "testRecord").unregisterProgressCallback(this);
        if (!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    /**
     * Fetches the prompt for this step with titleType "desenFeel" and the session id. On a success
     * code it sets the title and plays the audio from the cache or the network, as getData does.
     * On failure it only logs, so the layout's title stays and no prompt plays.
     */
    protected void getTitleAudioUrl() {
        String url = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", "desenFeel");
        params.add("emdrRecordId", emdrRecordId);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Log.d(TAG, "获取引导音频失败" + response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.d(TAG, "查看获取引导页的返回" + response);
                ServerResponse serverResponse = AppUtils.newGson().fromJson(response, ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(serverResponse.code)) {
                    String titleString = serverResponse.data.getTitleStr();
                    titleText.setText(titleString);
                    titleAudioUrl = serverResponse.data.getTitleAudioUrl();
                    String encodedString = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil ht = new HttpFileUtil();
                    DataBaseUtil df = new DataBaseUtil();
                    if (AppUtils.checkFiles(encodedString) && df.queryMusic(FeelRecord.this, encodedString)) {
                        Log.d(TAG, "播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + encodedString);
                        PlayManager.getInstance(FeelRecord.this).dispatch(song, TAG);

                    } else {
                        Log.d(TAG, "在线播放");
                        ht.downloadFile(FeelRecord.this, titleAudioUrl, encodedString);

                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        song.setTitle("引导音频");
                        PlayManager.getInstance(FeelRecord.this).dispatch(song, "123");
                    }
                }
            }
        });
    }
}
