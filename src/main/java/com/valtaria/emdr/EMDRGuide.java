/*
 * Runs the guide screen of an EMDR exercise: it keeps the screen on and asks for storage and
 * recording permission. It then fetches a title text and title audio from the server and plays
 * them through the shared PlayManager, caching audio files under musicFilePath. Playback events
 * arrive in onPlayStateChanged, which drives the play/pause icon, a rotating background and, once
 * the guide audio completes, the fade-in of the continue button. The control button switches from
 * the title audio to a fixed guide audio, and it does so only when a wired or Bluetooth A2DP
 * headset is on. Continue posts the patient id to create a record and opens QuestionPage with the
 * returned id; the exit dialog, permission denial and record creation all leave through
 * finishActivity, which removes callbacks and releases the player.
 */
package com.valtaria.emdr;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.constant.ServerResponse;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.AudioUtil;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.List;

/**
 * @Description:EMDR指导页面
 */
public class EMDRGuide extends Activity implements PlayManager.Callback, PlayManager.ProgressCallback, View.OnClickListener {
    String musicPath = "http://www.media.example:8021/emdrMedia/stabilityTitleUrl/2emotionTitle.mp3";
    /**
     * Set by downloadFile to the handle of its range download.
     */
    RequestHandle handle;
    LinearInterpolator lin;
    /**
     * Rotation used below KITKAT, pivoting on the view's own centre (0.5, 0.5 relative to self).
     */
    RotateAnimation rotate = new RotateAnimation(0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    Button continueButton;
    ImageView close;
    ImageView controlImage;
    ImageView playBackground;
    /**
     * Created on the first startAnim call on KITKAT and later, then kept so later calls pause and
     * resume the same rotation instead of restarting from 0 degrees.
     */
    ObjectAnimator icon_anim;
    /**
     * The item last handed to PlayManager. Its path tells the control button whether the guide
     * audio is current, and onResume reads null as nothing dispatched yet.
     */
    Song song;
    TextView titleTextView;
    /**
     * Kernel switch file read by isHeadsetExists; a non-zero number in it counts as a wired
     * headset.
     */
    private static final String HEADSET_STATE_PATH = "/sys/class/switch/h2w/state";
    public static final int REQUEST_CODE_ASK_AUDIO_RECORD = 10000;
    String TAG = "EMDRGuideActivity";
    /**
     * Codes for PlayState, which onPlayStateChanged moves between 0 prepared, 1 playing, 2 paused
     * and 3 finished.
     */
    int isPrepared = 0;
    int isPlaying = 1;
    int isPause = 2;
    int isFinish = 3;
    int PlayState = isPrepared;
    String mediaTitle = "引导音频";
    String mediaContent = "引导音频";
    String titleAudioUrl = "";
    /**
     * Checked on completion so the continue button fades in only while this is false.
     */
    boolean buttonIsShow = false;
    /**
     * False while the server's title audio plays. It becomes true when that audio completes or
     * when the control button switches to the guide audio, and only then do play, pause and
     * completion events change the control icon.
     */
    boolean isTitleListened = false;
    /**
     * Used by downloadFile, which sets its retry and timeout values on each call.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Computed once at class load from the external storage root. Cache checks and downloads both
     * resolve file names against this folder, which is why it ends with a slash.
     */
    public static final String musicFilePath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Music/";
    /**
     * Filled from the "params" extra in onCreate; null when that extra is absent. It is sent as
     * patientid when a record is created.
     */
    String patientId = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置屏幕常亮
        setContentView(R.layout.emdr_guide_activity);
        initView();
        // Registered before any playback starts, so the first state events of the title audio
        // reach onPlayStateChanged; removed again in finishActivity and onDestroy.
        PlayManager.getInstance(EMDRGuide.this).registerCallback(this);
        PlayManager.getInstance(EMDRGuide.this).registerProgressCallback(this);
        //获取传递过来的页面参数
        Intent intent = getIntent();
        if (intent!=null){
            patientId = intent.getStringExtra("params");
            Log.d(TAG, "传递的页面参数"+patientId);
        }

        //申请存储、录音权限
        AndPermission.with(this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Log.d(TAG,"返回了成功");
                        //调用录制功能
                        AudioUtil.getInstance("testRecord", "testRecord");

                        // Starts and at once stops a recording named testRecord, exercising the
                        // microphone right after the permission is granted.
                        AudioUtil.getInstance("testRecord", "testRecord").startRecord();
                        AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                        //创建存储音频文件的Music文件夹
                        File file = new File(musicFilePath);
                        // mkdirs also creates any missing parent folders of the cache path.
                        if (!file.exists()) {//如果文件夹不存在
                            file.mkdirs();//创建文件夹
                        }

                        // Called last so the cache folder already exists when the title audio
                        // download begins.
                        getTitleAudioUrl();
                    }
                }).onDenied(new Action() {
            @Override
            public void onAction(List<String> permissions) {
                Log.d(TAG,"返回了失败");
                //返回主页面
                Toast.makeText(EMDRGuide.this, "权限被拒绝，请先授予权限！", Toast.LENGTH_SHORT).show();
                NetworkProgress.dismiss();
                finishActivity();

            }
        }).start();

        controlImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //检查耳机是否插入，如果没有 则提示
                //Android自带
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // The cache name is the URL-safe Base64 of the URL without line breaks. For
                // example, "abc" would give "YWJj". getTitleAudioUrl applies the same rule, so
                // both paths look files up the same way.
                String fileName = Base64.encodeToString(WebConstant.EMDR_GUIDE_MUSIC_URL.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                DataBaseUtil dataBaseUtil = new DataBaseUtil();
                // 有线耳机或蓝牙耳机
                if (!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothA2dpOn()) {
                    Toast.makeText(EMDRGuide.this, "请先插入耳机", Toast.LENGTH_SHORT).show();
                } else {
                    // The guide audio is recognised by either path it may have been dispatched
                    // with: the remote URL when streamed during a download, or the cached file
                    // path when played from storage. Dispatching the same song again is how a
                    // paused guide resumes.
                    if (song != null && song.getPath() != null && (WebConstant.EMDR_GUIDE_MUSIC_URL.equals(song.getPath()) || (musicFilePath + fileName).equals(song.getPath()))) {
                        //意味着正在播放引导音频
                        if (PlayManager.getInstance(EMDRGuide.this).isPlaying()) {
                            //暂停播放，恢复ui
                            PlayManager.getInstance(EMDRGuide.this).pause();
                        } else {
                            //继续播放，同时恢复ui
                            PlayManager.getInstance(EMDRGuide.this).dispatch(song, "123");
                        }
                    } else {
                        // Set before stopping, so the guide audio's coming play and pause events
                        // update the icon and the rotation.
                        isTitleListened = true;
                        // The title audio, or any earlier player, is stopped and released before
                        // the guide audio is dispatched.
                        PlayManager.getInstance(EMDRGuide.this).stop();
                        PlayManager.getInstance(EMDRGuide.this).release();
                        // A file counts as cached only when it is on disk and also has a database
                        // record. Without the record, the audio is streamed again rather than
                        // played from the file.
                        if (AppUtils.checkFiles(fileName)&&dataBaseUtil.queryMusic(EMDRGuide.this,fileName)) {
                            //存在该文件 直接播放
                            Bundle bundle = new Bundle();
                            song = new Song(bundle);
                            song.setPath(musicFilePath + fileName);
                            PlayManager.getInstance(EMDRGuide.this).dispatch(song, "123");
                        } else {
                            //执行下载
                            HttpFileUtil httpFileUtil = new HttpFileUtil();
                            // The download runs alongside playback. The song below points at the
                            // remote URL, so it streams now, and a cached copy can serve later
                            // taps.
                            httpFileUtil.downloadFile(EMDRGuide.this, WebConstant.EMDR_GUIDE_MUSIC_URL, fileName);
                            Bundle bundle = new Bundle();
                            song = new Song(bundle);
                            song.setPath(WebConstant.EMDR_GUIDE_MUSIC_URL);

                            // The progress stays until onPlayStateChanged sees state 3 or an
                            // error.
                            NetworkProgress.show(EMDRGuide.this);
                            PlayManager.getInstance(EMDRGuide.this).dispatch(song, "123");
                        }
                    }
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //停止音频播放
                if (PlayManager.getInstance(EMDRGuide.this).isPlaying()) {
                    // Stops only while playing. A paused player is left alone until finishActivity
                    // releases it after the record request succeeds.
                    PlayManager.getInstance(EMDRGuide.this).stop();
                }
                //跳转到问卷界面
                getEMDRRecordId();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //弹出退出确认框
                showExitDialog();
            }
        });
    }

    /**
     * Exit path for the exit dialog, permission denial and a created record. Callbacks are removed
     * first so this activity stops taking playback events. The player is then stopped and
     * released, but only if not already released, and the activity finishes.
     */
    protected void finishActivity() {
        //取消回调注册
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
        //结束音频播放
        if (!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    /**
     * Must run right after setContentView, because onCreate attaches listeners to these views. The
     * continue button starts invisible and appears only through setShowAnimation when the guide
     * audio completes.
     */
    protected void initView() {
        continueButton = (Button) findViewById(R.id.continueButton);
        close = (ImageView) findViewById(R.id.close);
        controlImage = (ImageView) findViewById(R.id.controlImage);
        playBackground = (ImageView) findViewById(R.id.playBackground);
        titleTextView = (TextView) findViewById(R.id.titleText);
        continueButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null song means no audio has been dispatched yet, for example while the permission or
        // title request is pending. A progress indicator shows for 1500 ms and is then dismissed
        // whether or not the request has answered.
        if (song == null) {
            NetworkProgress.show(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NetworkProgress.dismiss();
                }
            }, 1500);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the unregistering from finishActivity for cases where the activity is destroyed
        // without going through it. The player is not stopped here.
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
    }

    @Override
    public void onBackPressed() {
        //弹出退出确认框
        showExitDialog();
    }

    /**
     * Reacts to PlayManager state codes; per their log texts, -1 is an error, 1 initialised, 4
     * started, 5 paused, 6 stopped, 7 completed and 8 cleared. Code 3 dismisses the progress and
     * starts playback.
     */
    @Override
    public void onPlayStateChanged(int state, Song song) {
        //更新ui
        switch (state) {
            case -1:
                Log.d("tag", "播放出错");
                // Dismisses the progress shown while a guide download streams, so an error does
                // not leave it on screen.
                NetworkProgress.dismiss();
                AppUtils.Toast(this, "播放出错了");
                break;
            case 1:
                Log.d("tag", "初始化成功");
                PlayState = isPrepared;
                break;
            case 3:
                NetworkProgress.dismiss();
                // Starting here is what makes each dispatched song play by itself once loaded,
                // without a tap.
                PlayManager.getInstance(this).startPlay();
                //开始自动播放
                break;
            case 8:
                Log.d("tag", "播放器清除");
                break;
            case 4:
                //设置图标
                Log.d("tag", "开始播放");
                // Title audio events leave the icon and rotation alone; only the guide audio, with
                // isTitleListened true, drives them.
                if (isTitleListened) {
                    controlImage.setImageResource(R.drawable.emdr_pause_light_blue);
                    //开始旋转
                    startAnim();
                    PlayState = isPlaying;
                }
                break;
            case 6:
                Log.d("tag", "播放停止");
                // A stop always halts the rotation, whichever audio was playing.
                stopAnim();
                break;
            case 5:
                Log.d("tag", "播放暂停");
                if (isTitleListened) {
                    controlImage.setImageResource(R.drawable.emdr_play_light_blue);
                    //停止旋转
                    stopAnim();
                    PlayState = isPause;
                }
                break;
            case 7:
                // The first completion, while the flag is false, is the title audio ending and
                // only flips the flag. The next completion, of the guide audio, shows the replay
                // icon and fades in the continue button over 2000 ms.
                if (isTitleListened) {
                    PlayState = isFinish;
                    controlImage.setImageResource(R.drawable.emdr_replay_light_blue);
                    if (!buttonIsShow) {
                        setShowAnimation(continueButton, 2000);
                    }
                    Log.d("tag", "播放完成");
                    stopAnim();
                } else {
                    isTitleListened = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The progress, shutdown and plain click callbacks are required by the implemented interfaces
     * but do nothing here.
     */
    @Override
    public void onProgress(int progress, int duration) {

    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Rotates playBackground from 0 to 359 degrees once every 7000 ms, without end. From KITKAT
     * on, one ObjectAnimator is created and later resumed, so play after pause continues from the
     * current angle. Earlier versions restart the rotate view animation on each call.
     */
    protected void startAnim() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (icon_anim != null) {
                icon_anim.resume();
            } else {
                // 背景图片每7000毫秒移动一个360度，
                // 由于没有设置移动的圆心，所以默认以控件的中心为圆心，顺时针转动
                icon_anim = ObjectAnimator.ofFloat(playBackground, "rotation", 0, 359);
                icon_anim.setDuration(7000);// 设置动画时间
                icon_anim.setInterpolator(new LinearInterpolator());// 动画时间线性渐变
                icon_anim.setRepeatCount(ValueAnimator.INFINITE);// 无限循环
                icon_anim.setRepeatMode(ValueAnimator.RESTART);// 循环模式
                icon_anim.start();
            }
        } else {
            // Below KITKAT, the shared RotateAnimation is reconfigured on each call; a repeat
            // count of -1 repeats it without end.
            lin = new LinearInterpolator();
            rotate.setInterpolator(lin);
            rotate.setDuration(7000);//设置动画持续周期
            rotate.setRepeatCount(-1);//设置重复次数
            rotate.setFillAfter(true);//动画执行完后是否停留在执行完的状态
            rotate.setStartOffset(1);//执行前的等待时间
            playBackground.setAnimation(rotate);
            if (rotate != null) {
                playBackground.startAnimation(rotate);

            } else {
                playBackground.setAnimation(rotate);
                playBackground.startAnimation(rotate);
            }
        }
    }

    /**
     * On KITKAT and later the animator is paused rather than ended, so startAnim can resume it. On
     * earlier versions, clearing the view animation drops the rotation.
     */
    protected void stopAnim() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (icon_anim != null) {
                icon_anim.pause();
            }
        } else {
            playBackground.clearAnimation();
        }
    }
    //获取EMDR的recordId


    protected void getEMDRRecordId(){
        // Creates a record on the server by POSTing patientid to /emdr/add. Both response handlers
        // dismiss the progress shown here.
        NetworkProgress.show(this);
        String url = WebConstant.SERVER_URL+"/emdr/add";
        RequestParams requestParams = new RequestParams();
        requestParams.add("patientid",patientId);// 设置传参
        AsyncHttpClient client = AppUtils.newHttpClient();
        client.post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.Toast(EMDRGuide.this,WebConstant.NETWORK_ERROR);
                NetworkProgress.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                Log.d(TAG,"查看获取到的EMDRID"+responseString);
                // The body is parsed as IdResponse. When its code equals SERVER_SUCCESS,
                // data.emdrRecordId carries the new id; any other code shows the server's msg and
                // keeps the user on this screen.
                IdResponse emdrResponse = AppUtils.newGson().fromJson(responseString,IdResponse.class);
                if (emdrResponse.code.equals(WebConstant.SERVER_SUCCESS)){
                    String emdrRecordId = emdrResponse.data.emdrRecordId;
                    Intent intent = new Intent(EMDRGuide.this, QuestionPage.class);
                    //添加页面参数
                    intent.putExtra("emdrRecordId",emdrRecordId);
                    Log.d(TAG,"查看传过去的id"+emdrRecordId);
                    // QuestionPage receives the new id under emdrRecordId, along with the flag
                    // firstQuestion set to true.
                    intent.putExtra("firstQuestion",true);
                    startActivity(intent);
                    if (PlayManager.getInstance(EMDRGuide.this).isPlaying()) {
                        PlayManager.getInstance(EMDRGuide.this).stop();
                    }

                    // The question page is started before this one finishes; finishActivity then
                    // releases the player.
                    finishActivity();//结束当前页面
                }else{
                    AppUtils.Toast(EMDRGuide.this,emdrResponse.msg);
                }

            }



        });
    }
    /**
     * Requests recording and storage access with request code 10000 when RECORD_AUDIO is missing.
     * Otherwise it waits 2000 ms, starts the test recorder, and stops it when a 2000 ms
     * CountDownTimer with 1000 ms ticks finishes. Exceptions from either step are only printed.
     */
    public void Askpermission(){
        int checkRecord = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        Log.d("查看权限情况", String.valueOf(checkRecord));
        if (checkRecord != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO,//录音权限
                            Manifest.permission.READ_EXTERNAL_STORAGE,//读写文件权限
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, REQUEST_CODE_ASK_AUDIO_RECORD);

        } else {
            //延迟2秒后试录音2秒
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    AudioUtil.getInstance("testRecord", "testRecord");
                    try {
                        AudioUtil.getInstance("testRecord", "testRecord").startRecord();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new CountDownTimer(2000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            try {
                                AudioUtil.getInstance("testRecord", "testRecord").stopRecord();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }, 2000);
        }
    }
    // 显示动画
    AlphaAnimation mShowAnimation;
    // 隐藏动画
    AlphaAnimation mHideAnimation;

    /**
     * Fades the view from transparent to opaque over duration ms, and fill-after keeps it opaque.
     * The view is made visible and clickable at the start, so it can be tapped during the fade. A
     * null view or a negative duration does nothing, and a running fade-in is cancelled first.
     */
    public void setShowAnimation(View view, int duration) {
        if (view == null || duration < 0) {
            return;
        }
        if (mShowAnimation != null) {
            mShowAnimation.cancel();
        }
        mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowAnimation.setDuration(duration);
        mShowAnimation.setFillAfter(true);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE); // 显示视图并允许点击
                view.setClickable(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // 开始动画
        view.startAnimation(mShowAnimation);
    }



    /**
     * Fades the view out over duration ms and sets it GONE and unclickable only at the end, so it
     * stays tappable while fading. A null view or a negative duration does nothing.
     */
    public void setHideAnimation(final View view, int duration) {
        if (view == null || duration < 0) {
            return;
        }
        if (mHideAnimation != null) {
            mHideAnimation.cancel();
        }
        mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
        mHideAnimation.setDuration(duration);
        mHideAnimation.setFillAfter(true);
        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE); // 隐藏视图并禁止点击
                view.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // 开始动画
        view.startAnimation(mHideAnimation);
    }
    //退出确认弹框
    protected void showExitDialog() {
        //显示退出确认的弹框
        final Dialog exitDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        // Fullscreen confirmation built from emdr_confirm_dialog. The layout's continueButton only
        // closes the dialog. Its cancelButton, labelled as the exit choice, closes the dialog and
        // calls finishActivity.
        exitDialog.setContentView(R.layout.emdr_confirm_dialog);
        //获取到弹框中的元素
        RelativeLayout continueLayout = exitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelLayout = exitDialog.findViewById(R.id.cancelButton);
        TextView showtext = exitDialog.findViewById(R.id.showText);
        TextView cancelTextView = exitDialog.findViewById(R.id.negativeText);
        TextView continueTextView = exitDialog.findViewById(R.id.positiveText);

        showtext.setText("确定退出吗？退出后进度将不会被保留。");
        cancelTextView.setText("我想退出");
        continueTextView.setText("继续练习");


        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                exitDialog.dismiss();

            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                exitDialog.dismiss();
                //结束当前页面
                finishActivity();
            }
        });
        // Cancelable, so back only closes the dialog and the exercise keeps running.
        exitDialog.setCancelable(true);
        exitDialog.show();
    }

    /**
     * Asks the server for the guide title with titleType=guide. On success the title text is shown
     * and the title audio plays, from the cached file when one is on disk and recorded, otherwise
     * streamed from its URL while a copy downloads. On failure only a toast appears and song stays
     * null.
     */
    protected void getTitleAudioUrl() {
        String url = WebConstant.SERVER_URL+"/emdr/title/str";
        RequestParams requestParams = new RequestParams();
        requestParams.add("titleType","guide");
        AsyncHttpClient client = AppUtils.newHttpClient();
        client.get(url,requestParams,new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "获取引导音频失败"+responseString);
                Toast.makeText(EMDRGuide.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看获取引导页的返回"+responseString);
                ServerResponse serverResponse = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(serverResponse.code)){
                    String titleStr = serverResponse.data.getTitleStr();
                    titleTextView.setText(titleStr);
                    //获取到音频的url
                    titleAudioUrl = serverResponse.data.getTitleAudioUrl();
                    //音频文件的名称处理
                    String fileName = Base64.encodeToString(titleAudioUrl.getBytes(),Base64.NO_WRAP | Base64.URL_SAFE);
                    //判断文件是否存在 该名称
                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    if (AppUtils.checkFiles(fileName)&&dataBaseUtil.queryMusic(EMDRGuide.this,fileName)) {
                        //存在该文件 直接播放
                        Log.d(TAG, "本地文件已存在");
                        Bundle bundle = new Bundle();
                        song = new Song(bundle);
                        song.setPath(musicFilePath + fileName);
                        song.setTitle("引导音频");
                        PlayManager.getInstance(EMDRGuide.this).dispatch(song, "123");
                    } else {
                        //执行下载
                        Log.d(TAG, "本地文件不存在");
                        // Download and streaming start together, so later visits can find a cached
                        // copy.
                        httpFileUtil.downloadFile(EMDRGuide.this,titleAudioUrl,fileName);
                        Bundle bundle = new Bundle();
                        song = new Song(bundle);
                        song.setPath(titleAudioUrl);
                        song.setTitle("引导音频");

                        PlayManager.getInstance(EMDRGuide.this).dispatch(song, "123");
                    }
                }
            }
        });
    }
    /**
     * fileName is the file name inside musicFilePath. Its database record is written only when the
     * download succeeds.
     */
    protected void downloadFile(String url, final String fileName) {
        //1、不重试，超时时间3000毫秒
        client.setMaxRetriesAndTimeout(0, 3000);
        // The target file sits in the music cache folder. RangeFileAsyncHttpResponseHandler
        // continues from the file's current length, and with no retries and a 3000 ms timeout a
        // stalled transfer goes straight to onFailure, which only shows a toast.
        final File file1 = new File(musicFilePath, fileName);
        //2、允许断点续传
        handle = client.get(url, new RangeFileAsyncHttpResponseHandler(file1) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                //下载失败
                Toast.makeText(EMDRGuide.this, "下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Log.d(TAG, "下载已完成");
                //将音频相关信息存入到数据库
                //创建数据库操作类
                DataBaseUtil dataBaseUtil = new DataBaseUtil();
                // queryMusic later checks for this record, so a file is played from cache only
                // after a complete download.
                dataBaseUtil.insertRecord(EMDRGuide.this, fileName);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Computed in double so the ratio is not cut to zero by integer division. For
                // example, 512 of 2048 bytes gives 0.25 × 100 = 25. A zero totalSize yields a
                // non-finite double instead of an exception.
                int percent = (int) (bytesWritten * 1.0 / totalSize * 100);
                Log.d(TAG, "已下载进度" + String.valueOf(percent));
            }
        });
    }

    /**
     * Reads up to 1024 characters from the kernel switch file and parses the trimmed text as an
     * integer; any non-zero value returns true. A missing file, an empty read or unparseable text
     * is logged and leaves state at 0, so the result is false.
     */
    private boolean isHeadsetExists() {
        boolean flag = false;
        int state = 0;
        try {
            char[] buffer = new char[1024];
            FileReader file = new FileReader(HEADSET_STATE_PATH);
            int len = file.read(buffer, 0, 1024);
            state = Integer.valueOf((new String(buffer, 0, len)).trim());

        } catch (FileNotFoundException e) {
            Log.e("FMTest", "This kernel does not have wired headset support");
        } catch (Exception e) {
            Log.e("FMTest", "", e);
        }

        Log.d(TAG, String.valueOf(state));

        return state != 0 ? true : flag;
    }

    protected void sendNotify(){

    }
}
