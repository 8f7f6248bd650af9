/*
 * Shows a ball that grows and shrinks in an endless loop timed by four settings, and plays looping
 * audio while the screen is in front. The settings are the inhale seconds, the exhale seconds, the
 * pause before inhaling and the pause before exhaling. A panel slides up with four seek bars to
 * edit them, and a reset button is colored by whether the values are the defaults. The four int
 * fields are shared by the seek-bar listeners, reset, save and startScaleAnimation. Saving writes
 * them to SharedPreferences and rebuilds the animation, and setValues reads them back on the next
 * launch.
 */
package com.valtaria;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class Breath extends Activity {

    /**
     * onResume creates and starts this player only while it is null, onPause pauses it, and
     * onDestroy stops, releases and clears it.
     */
    MediaPlayer MP;
    ImageView breathBall, showMaskDialog, goBack, closeMask;
    TextView breathTime1, breathTime2, pauseTime1, pauseTime2;
    SeekBar seekBar1, seekBar2, seekBar3, seekBar4;
    Button resetBtn, saveBtn;
    RelativeLayout popWindow;
    TranslateAnimation mShowAction, mHiddenAction;
    AnimatorSet heartBeatAnimatorSet;
    /**
     * Guards setShowDialog and setHideDialog, so a repeated tap does not replay the slide
     * animation on a panel that is already in that state.
     */
    boolean dialogIsShow = false;
    /**
     * All four are in seconds. The defaults 3, 3, 0, 0 match resetBtn, the fallbacks in setValues
     * and the gray state in judgeValuesChange.
     */
    int breath_time1 = 3, breath_time2 = 3, pause_time1 = 0, pause_time2 = 0;

    String TAG = "Breath_Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is visible, so the screen does not time out
        // during an exercise.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.breath_activity);
        // initView must run first, because setValues and startScaleAnimation use the views it
        // looks up.
        initView();
        // The seek-bar listeners are attached only after this call, so setValues sets the labels
        // itself instead of relying on onProgressChanged.
        setValues();

        startScaleAnimation();

        showMaskDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShowDialog();
            }
        });
        closeMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHideDialog();
            }
        });

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHideDialog();
                finish();
            }
        });

        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                breath_time1 = 3;
                breath_time2 = 3;
                pause_time1 = 0;
                pause_time2 = 0;
                // The positions of the first two bars are one less than the seconds they stand
                // for, so 3 seconds is position 2, while the pause bars map one to one.
                seekBar1.setProgress(breath_time1 - 1);
                seekBar2.setProgress(breath_time2 - 1);
                seekBar3.setProgress(pause_time1);
                seekBar4.setProgress(pause_time2);
                judgeValuesChange();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bars are read back with the same offsets and stored under the keys that
                // setValues reads, so the choice survives a restart of the screen.
                breath_time1 = seekBar1.getProgress() + 1;
                breath_time2 = seekBar2.getProgress() + 1;
                pause_time1 = seekBar3.getProgress();
                pause_time2 = seekBar4.getProgress();
                SharedPreferences.Editor editor = getSharedPreferences("breath_values", MODE_PRIVATE).edit();
                editor.putInt("breath_time1", breath_time1);
                editor.putInt("breath_time2", breath_time2);
                editor.putInt("pause_time1", pause_time1);
                editor.putInt("pause_time2", pause_time2);
                editor.apply();
                //判断动画是否存在，存在则暂停并置空。
                Log.d(TAG, "看看现在的值" + breath_time1 + "----" + breath_time2 + "-----" + pause_time1 + "-----" + pause_time2);
                // The running set is paused and dropped before a new one is built, so that the new
                // cycle with the new durations is the one driving the ball's scale.
                if(heartBeatAnimatorSet != null) {
                    heartBeatAnimatorSet.pause();
                    heartBeatAnimatorSet = null;
                }
                breathBall.clearAnimation();
                startScaleAnimation();
                setHideDialog();
            }
        });

        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Position 0 means one second, so the label and the field show progress plus one,
                // and judgeValuesChange then recolors the reset button.
                breathTime1.setText(String.valueOf(progress + 1));
                breath_time1 = progress + 1;
                judgeValuesChange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                breathTime2.setText(String.valueOf(progress+1));
                breath_time2 = progress + 1;
                judgeValuesChange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The pause bars count from zero, so position 0 means no wait before the inhale.
                pauseTime1.setText(String.valueOf(progress));
                pause_time1 = progress;
                judgeValuesChange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pauseTime2.setText(String.valueOf(progress));
                pause_time2 = progress;
                judgeValuesChange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player is created only when none exists, so a resume that follows a pause does not
        // build a second one.
        if (MP == null) {
            try {
                /* 重新创建MediaPlayer */
                // MediaPlayer.create returns null on failure; the following calls then throw into
                // the catch below.
                MP = MediaPlayer.create(this, R.raw.breath);
                /* 开始播放 */
                MP.start();
                MP.setLooping(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* 暂停播放 */
        MP.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ball's loop restarts itself on end, so its listener goes before it is cancelled.
        heartBeatAnimatorSet.removeAllListeners();
        heartBeatAnimatorSet.cancel();
        try {
            /* 停止播放 */
            MP.stop();
            /* 释放MediaPlayer */
            MP.release();
            MP = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示设置的dialog
    protected void setShowDialog() {
        if (!dialogIsShow) {
            // The panel slides in from one panel height below its place over 500 ms.
            popWindow.startAnimation(mShowAction);
            popWindow.setVisibility(View.VISIBLE);
            dialogIsShow = true;
        }
    }

    protected void setHideDialog() {
        if (dialogIsShow) {
            popWindow.startAnimation(mHiddenAction);
            popWindow.setVisibility(View.INVISIBLE);
            dialogIsShow = false;
        }
    }

    //初始化所有的控件
    private void initView() {
        //找到组件
        seekBar1 = findViewById(R.id.seekBar1);
        seekBar2 = findViewById(R.id.seekBar2);
        seekBar3 = findViewById(R.id.seekBar3);
        seekBar4 = findViewById(R.id.seekBar4);
        showMaskDialog = findViewById(R.id.showMaskDialog);
        closeMask = findViewById(R.id.closeMask);
        goBack = findViewById(R.id.goBack);
        breathTime1 = findViewById(R.id.breathTime1);
        breathTime2 = findViewById(R.id.breathTime2);
        pauseTime1 = findViewById(R.id.pauseTime1);
        pauseTime2 = findViewById(R.id.pauseTime2);
        resetBtn = findViewById(R.id.resetBtn);
        saveBtn = findViewById(R.id.saveBtn);
        popWindow = findViewById(R.id.pop_window);
        breathBall = findViewById(R.id.breath_ball);

        //初始化参数
        popWindow.setVisibility(View.INVISIBLE);
        // Y moves from 1 to 0 of the panel's own height, sliding it up into place, and
        // mHiddenAction reverses that from 0 to 1, sliding it down out of view, each over 500 ms.
        mShowAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(500);
        mHiddenAction = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(500);
    }

    //首画面进入时赋值，将一些参数赋值显示在首页面
    protected void setValues() {
        // Missing keys fall back to the same defaults as the fields, so a first launch shows 3, 3,
        // 0, 0.
        SharedPreferences sharedPreferences = getSharedPreferences("breath_values", MODE_PRIVATE);
        breath_time1 = sharedPreferences.getInt("breath_time1", 3);
        breath_time2 = sharedPreferences.getInt("breath_time2", 3);
        pause_time1 = sharedPreferences.getInt("pause_time1", 0);
        pause_time2 = sharedPreferences.getInt("pause_time2", 0);

        seekBar1.setProgress(breath_time1 - 1);
        seekBar2.setProgress(breath_time2 - 1);
        seekBar3.setProgress(pause_time1);
        seekBar4.setProgress(pause_time2);

        breathTime1.setText(String.valueOf(breath_time1));
        breathTime2.setText(String.valueOf(breath_time2));
        pauseTime1.setText(String.valueOf(pause_time1));
        pauseTime2.setText(String.valueOf(pause_time2));

        judgeValuesChange();
    }

    protected void judgeValuesChange() {
        // Gray marks that all four values equal the defaults, so a reset would change nothing. Any
        // other combination shows green; for example 3, 3, 1, 0 turns the button green.
        if (breath_time1 == 3 && breath_time2 == 3 && pause_time1 == 0 && pause_time2 == 0) {
            resetBtn.setBackgroundResource(R.drawable.breath_btn_gray_back);
        } else {
            resetBtn.setBackgroundResource(R.drawable.breath_btn_green_back);
        }
    }

    //小球按照设置的时间进行动画，通过组合动画实现
    protected void startScaleAnimation() {
        // Each cycle scales the ball from 0.7 to 1.1 times its size and back again, on both axes
        // together.
        PropertyValuesHolder breathZoomInScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.7f, 1.1f);
        PropertyValuesHolder breathZoomInScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.7f, 1.1f);
        PropertyValuesHolder breathZoomOutScaleX = PropertyValuesHolder.ofFloat("scaleX", 1.1f, 0.7f);
        PropertyValuesHolder breathZoomOutScaleY = PropertyValuesHolder.ofFloat("scaleY", 1.1f, 0.7f);

        ObjectAnimator breathZoomIn = ObjectAnimator.ofPropertyValuesHolder(breathBall, breathZoomInScaleX, breathZoomInScaleY);
        // Seconds are turned into milliseconds. With 4, 6, 1, 2 a cycle waits 1000 ms, grows for
        // 4000 ms, waits 2000 ms and shrinks for 6000 ms, 13 s in all.
        breathZoomIn.setStartDelay(pause_time1*1000);
        breathZoomIn.setDuration(breath_time1*1000);
        breathZoomIn.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator breathZoomOut = ObjectAnimator.ofPropertyValuesHolder(breathBall, breathZoomOutScaleX, breathZoomOutScaleY);
        breathZoomOut.setDuration(breath_time2*1000);
        breathZoomOut.setStartDelay(pause_time2*1000);
        breathZoomOut.setInterpolator(new AccelerateDecelerateInterpolator());

        heartBeatAnimatorSet = new AnimatorSet();
        // The shrink starts only after the grow has ended, so each start delay falls as a pause
        // between the two phases rather than overlapping them.
        heartBeatAnimatorSet.playSequentially(breathZoomIn, breathZoomOut);
        heartBeatAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarting on end loops the cycle until the screen is destroyed, since
                // AnimatorSet has no repeat count.
                animation.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Starting here, and again from the end listener, makes the cycle run continuously from
        // the moment the screen opens or the settings are saved.
        heartBeatAnimatorSet.start();
    }
}
