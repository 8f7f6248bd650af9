/*
 * Plays one guided audio track passed in by the launching intent, then moves the user to the next
 * exercise screen. getData turns mediaUrl into a Base64 cache name and plays the local copy if
 * both the file and its database record exist. Otherwise it streams the URL and starts a download
 * 1.5 s later. PlayManager callbacks drive PlayState, the control icon, the rotating disc
 * animation and the continue button's fade. When playback ends, nextPage picks the next activity
 * from the intent flags, and finishActivity unregisters, then stops and releases the player. Back
 * and close both go through a confirmation dialog instead of leaving at once.
 */
package com.valtaria.emdr;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;

/**
 * The activity serves as the player's state listener, its progress listener and the click handler
 * for its own views, so every player event and tap arrives on this one object.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class StablePage extends Activity implements PlayManager.Callback, PlayManager.ProgressCallback, View.OnClickListener {

    ImageView close, controlImage, playBackground;
    TextView songDuration;
    Button continueButton;
    Song song;
    ObjectAnimator icon_anim;
    LinearInterpolator lin;
    ProgressBar seekBar;
    private String musicPath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Music/minute.mp3";
    /**
     * PlayState always holds one of the four constants 0 to 3, and onClick branches on it. It
     * starts at 0, which equals isPrepared, so a tap before any player event calls startPlay.
     */
    int isPrepared = 0, isPlaying = 1, isPause = 2, isFinish = 3, PlayState = 0;
    String Tag = "StablePage";
    /**
     * Set true only when the continue button's fade-in starts, and cleared when playback starts.
     * The fade-out therefore runs only if the button was actually shown.
     */
    boolean isShowButton = false;

    AlphaAnimation mShowAnimation, mHideAnimation;

    boolean toResultPage = false;


    /**
     * Pivots at the view's centre (0.5 of its own width and height). It is used only by the
     * pre-KitKat branch of startAnim and stopAnim.
     */
    RotateAnimation rotate = new RotateAnimation(0f, 360f,
            Animation.RELATIVE_TO_SELF,
            0.5f, Animation.RELATIVE_TO_SELF,
            0.5f);


    /**
     * These values come from the launching intent and are mostly forwarded unchanged to whichever
     * page nextPage opens.
     */
    String conclusionText = "", stabilityJsonPo, mediaUrl, emdrRecordId, titleAudioUrl;
    String questionType, mediaTitle = "", mediaContent = "";
    boolean isAbNormal = false;
    String abNormalType = "";
    String finishedStr = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Keeps the screen on for the whole time this window is shown, so a long track is not cut
        // off by the display sleeping.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.stable_activity);
        initView();
        // Both callbacks are registered before getData hands the song to the player, so the
        // activity is already listening when the player starts reporting.
        PlayManager.getInstance(this).registerCallback(this);
        PlayManager.getInstance(this).registerProgressCallback(this);
        getData();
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
    protected void onDestroy() {
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
    }

    @Override
    public void onBackPressed() {
        //防止用户误点退出
        showExitDialog();
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        // Each number is a player state, and its meaning is given by the comment under its case.
        // Numbers not listed here are ignored.
        switch (state) {
            case -1:
                Log.d("tag", "播放出错");
                break;
            case 1:
                //初始化成功
                Log.d("tag", "初始化成功");
                break;
            case 2:
                //等待播放
                break;
            case 3:
                //预览准备完成
                PlayState = isPrepared;
                // A duration of 0 leaves the label unchanged. Otherwise AppUtils.formatTime turns
                // the player's duration into display text.
                int duration = PlayManager.getInstance(this).getDuration();
                Log.d(Tag, "查看音乐时长" + duration);
                if (duration != 0) {
                    songDuration.setText(AppUtils.formatTime(duration));
                }
                // The track is ready to play, so the network progress indicator is dismissed.
                NetworkProgress.dismiss();
                break;
            case 4:
                //开始播放
                Log.d("tag", "开始播放");
                controlImage.setImageResource(R.drawable.pause_music);
                // Replaying after an earlier finish fades the visible continue button back out
                // over 2000 ms.
                if (isShowButton) {
                    setHideAnimation(continueButton, 2000);
                    isShowButton = false;
                }
                startAnim();
                PlayState = isPlaying;
                break;
            case 5:
                //暂停
                Log.d("tag", "播放暂停");
                controlImage.setImageResource(R.drawable.play_music);
                stopAnim();
                PlayState = isPause;
                break;
            case 6:
                //停止
                Log.d("tag", "播放停止");
                stopAnim();
                break;
            case 7:
                //播放结束
                if (isAbNormal) {//如果为异常跳转,下一页
                    nextPage();
                } else {
                    PlayState = isFinish;
                    controlImage.setImageResource(R.drawable.restart_music);
                    // Hands the same song back to the player, so that a later tap in the isFinish
                    // state has a track for startPlay to play.
                    PlayManager.getInstance(this).dispatch(song, "123");
                    // Fades the continue button in over 2000 ms. It becomes visible and clickable
                    // as soon as the fade starts.
                    setShowAnimation(continueButton, 2000);
                    Log.d("tag", "播放完成");
                    stopAnim();
                }

                break;
            case 8:
                //播放器清除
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
    public void onProgress(int progress, int duration) {
        // The maximum is reset only when the reported duration differs, so each tick normally just
        // moves the progress value.
        if (seekBar.getMax() != duration) { // Preparing the seekBar
            seekBar.setMax(duration);
        }
        seekBar.setProgress(progress);
        songDuration.setText(AppUtils.formatTime(duration));
    }


    @Override
    public void onClick(View view) {
        Log.d(Tag, "查看点击的id" + view.getId());
        switch (view.getId()) {
            case R.id.close:
                //弹出dialog提醒用户是否暂停退出
                showExitDialog();
                break;
            case R.id.controlImage:
                //判断是播放/暂停，还是重新进行播放
                Log.d(Tag, "查看PlayState" + PlayState);
                // Example cycle: state 3 sets 0, and a tap starts play. State 4 sets 1, and a tap
                // pauses. State 5 sets 2, and a tap resumes. State 7 sets 3, and a tap restarts.
                if (PlayState == isPrepared) {
                    //首次进行播放
                    PlayManager.getInstance(this).startPlay();
                } else if (PlayState == isPlaying) {
                    //暂停
                    PlayManager.getInstance(this).pause();
                    Log.d(Tag, "执行了暂停方法");
                } else if (PlayState == isPause) {
                    //恢复播放
                    PlayManager.getInstance(this).resume();
                } else if (PlayState == isFinish) {
                    //重新开始播放
                    PlayManager.getInstance(this).startPlay();
                }
                break;
            case R.id.continueButton:
                nextPage();
                break;
        }
    }

    /**
     * The continue button starts invisible and unclickable. Only setShowAnimation makes it
     * tappable.
     */
    protected void initView() {
        close = findViewById(R.id.close);
        controlImage = findViewById(R.id.controlImage);
        songDuration = findViewById(R.id.songDuration);
        continueButton = findViewById(R.id.continueButton);
        playBackground = findViewById(R.id.playBackground);
        continueButton.setVisibility(View.INVISIBLE);

        seekBar = findViewById(R.id.progressBar);

        continueButton.setClickable(false);

    }

    /**
     * Missing string extras come back as null, and missing booleans as false, so a bare intent
     * gives the normal QuestionPage route with no audio.
     */
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            stabilityJsonPo = intent.getStringExtra("stabilityJsonPo");
            toResultPage = intent.getBooleanExtra("toResultPage", false);
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            mediaUrl = intent.getStringExtra("mediaUrl");
            isAbNormal = intent.getBooleanExtra("isAbNormal", false);
            abNormalType = intent.getStringExtra("abNormalType");
            conclusionText = intent.getStringExtra("conclusionText");
            finishedStr = intent.getStringExtra("finishedStr");
            questionType = intent.getStringExtra("questionType");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            Log.d(Tag, "查看播放的mediaURL= " + mediaUrl);
            Log.d(Tag, "查看音乐的地址" + mediaUrl);

            // With a null or empty URL nothing is dispatched, so song stays null and PlayState
            // stays at 0.
            if (!TextUtils.isEmpty(mediaUrl)) {
                // The same URL always maps to the same name, used as the key for both the file
                // check and the database query. URL_SAFE swaps '+' and '/' for '-' and '_', so the
                // name has no path separators. NO_WRAP keeps it on one line.
                final String filePath = Base64.encodeToString(mediaUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                DataBaseUtil dataBaseUtil = new DataBaseUtil();
                // Local playback needs both the file on disk and a matching database record. If
                // either is missing, the track streams.
                if (AppUtils.checkFiles(filePath) && dataBaseUtil.queryMusic(this, filePath)) {
                    //执行播放本地文件
                    Log.d(Tag, "播放了本地文件");
                    // The song is built from an empty bundle and given only a path, which is all
                    // dispatch receives here.
                    Bundle musicBundle = new Bundle();
                    song = new Song(musicBundle);
                    song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + filePath);
                    PlayManager.getInstance(this).dispatch(song, Tag);
                } else {
                    //执行播放线上文件
                    Log.d(Tag, "在线播放");
                    Bundle musicBundle = new Bundle();
                    song = new Song(musicBundle);
                    song.setPath(mediaUrl);
                    PlayManager.getInstance(this).dispatch(song, Tag);

                    //延时1.5s在进行下载音频文件
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //执行音频文件下载
                            HttpFileUtil httpFileUtil = new HttpFileUtil();
                            httpFileUtil.downloadFile(StablePage.this, mediaUrl, filePath);
                        }
                    }, 1500);
                }
            }

        }
    }

    /**
     * Callbacks are removed first, so the stop and release events do not reach this closing
     * activity. Stop and release are skipped if the player is already released.
     */
    protected void finishActivity() {
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
        if (!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    /**
     * Checks in priority order: abnormal, then result page, then questionType "blank", then
     * QuestionPage. "blank".equals is null-safe, so a missing questionType falls to QuestionPage.
     * Each branch starts its activity and then tears down the player.
     */
    protected void nextPage() {
        if (isAbNormal) {//异常跳转
            Intent intent = new Intent(this, FinishPage.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("isAbNormal", isAbNormal);
            intent.putExtra("conclusionText", conclusionText);
            intent.putExtra("abNormalType", abNormalType);
            startActivity(intent);
            finishActivity();
        } else if (toResultPage) {//结尾页面跳转
            Intent intent = new Intent(this, AgreementPage.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("finishedStr", finishedStr);
            startActivity(intent);
            finishActivity();
        } else if ("blank".equals(questionType)) {
            //空白练习题跳转至连续记录
            Intent intent = new Intent(this, LinkRecord.class);
            intent.putExtra("stabilityJsonPo", stabilityJsonPo);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("titleAudioUrl", titleAudioUrl);
            startActivity(intent);
            finishActivity();
        } else {//正常的跳转  跳转至问题页面
            Intent intent = new Intent(this, QuestionPage.class);
            intent.putExtra("titleAudioUrl", titleAudioUrl);
            intent.putExtra("stabilityJsonPo", stabilityJsonPo);
            intent.putExtra("emdrRecordId", emdrRecordId);
            startActivity(intent);
            finishActivity();

        }
    }


    /**
     * On KitKat and later, one ObjectAnimator is created on first use. Later calls resume it from
     * its paused angle, so the disc keeps its position. One turn, from 0 to 359 degrees, takes
     * 7000 ms and repeats without end.
     */
    protected void startAnim() {
        //开启底部音乐光盘播放的动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (icon_anim != null) {
                icon_anim.resume();
            } else {
                icon_anim = ObjectAnimator.ofFloat(playBackground, "rotation", 0, 359);
                icon_anim.setDuration(7000);// 动画旋转一次的时间为7秒
                icon_anim.setInterpolator(new LinearInterpolator());// 匀速
                icon_anim.setRepeatCount(ObjectAnimator.INFINITE);// 无限循环
                icon_anim.setRepeatMode(ObjectAnimator.RESTART);
                icon_anim.start();
            }
        } else {
            // The older path restarts the view animation from 0 degrees on each call. It also uses
            // a linear, endlessly repeating 7000 ms turn.
            lin = new LinearInterpolator();
            rotate.setInterpolator(lin);
            rotate.setDuration(7000);//设置动画持续时间
            rotate.setRepeatCount(Animation.INFINITE);//设置重复次数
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
     * pause keeps the current angle for the next resume, while the older path clears the animation
     * entirely.
     */
    protected void stopAnim() {
        //关闭底部音乐光盘的播放动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (icon_anim != null) {
                icon_anim.pause();
            }
        } else {
            playBackground.clearAnimation();
        }
    }

    protected void getMusicInfo() {

    }


    /**
     * 显示按钮渐渐出现的动画效果
     *
     * @param view     要渐渐显示的View控件
     * @param duration 该动画持续时间
     */
    public void setShowAnimation(final View view, int duration) {
        // A null view or a negative duration is ignored, with no state change.
        if (view == null || duration < 0) {
            return;
        }
        // Any earlier fade-in is cancelled before a new one replaces it.
        if (mShowAnimation != null) {
            mShowAnimation.cancel();
        }
        mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowAnimation.setDuration(duration);
        mShowAnimation.setFillAfter(true);
        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view becomes visible and clickable when the fade starts, so it can be tapped
                // while still fading in.
                view.setVisibility(View.VISIBLE);
                view.setClickable(true);
                isShowButton = true;


            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {


            }
        });
        view.startAnimation(mShowAnimation);
    }


    /**
     * Mirrors setShowAnimation, running from full opacity to zero. When the fade ends, the view is
     * removed from layout and made unclickable.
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
                // GONE here, unlike INVISIBLE in initView, also frees the button's layout space
                // until the next fade-in sets it VISIBLE.
                view.setVisibility(View.GONE);
                view.setClickable(false);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(mHideAnimation);
    }


    @Override
    public void onShutdown() {

    }


    /**
     * The confirmation dialog uses its own layout, whose continueButton id is looked up inside the
     * dialog, not in the activity. That button only closes the dialog, while cancelButton closes
     * it and leaves through finishActivity.
     */
    protected void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        //填充对话框的布局
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        //初始化控件
        RelativeLayout continueLayout = dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelLayout = dialog.findViewById(R.id.cancelButton);
        TextView showText, negativeText, positiveText;

        showText = dialog.findViewById(R.id.showText);
        negativeText = dialog.findViewById(R.id.negativeText);
        positiveText = dialog.findViewById(R.id.positiveText);

        // The message warns that progress is not kept on exit. The two labels give the exit choice
        // and the keep-practising choice.
        showText.setText("确定退出吗？退出后进度将不会被保留。");//问题文本设置
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");


        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭提示框
                dialog.dismiss();
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //退出页面
                dialog.dismiss();
                finishActivity();
            }
        });
        // Cancelable means back or an outside tap only dismisses the dialog and keeps the activity
        // running.
        dialog.setCancelable(true);
        dialog.show();
    }


}
