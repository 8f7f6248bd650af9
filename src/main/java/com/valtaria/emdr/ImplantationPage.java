/*
 * Runs one stimulation stage as two tracks played one after the other: the guidance audio and then
 * the stage audio, each from a local copy when one is recorded or else streamed. PlayManager state
 * callbacks drive the sequence. State 3 starts playback, and the first completion flips
 * isTitleAudioListened and dispatches the stage audio. The next start runs the five-bar pulse
 * animation, and the next completion stops it and calls nextStep. nextStep goes to RecordPage or
 * UpdateGoodCognitionLevel depending on filedValue. A playback error opens a retry dialog. Close
 * and back ask for confirmation before leaving through finishActivity, which unregisters the
 * callbacks and stops and releases the player.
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

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.constant.StringResponse;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class ImplantationPage extends Activity implements PlayManager.Callback, PlayManager.ProgressCallback {
    ImageView close;
    RelativeLayout line1, line2, line3, line4, line5;
    TextView titleTextView;
    String emdrRecordId = "";
    String TAG = "ImplantationPage";
    /**
     * Stage audio played after the guidance track finishes.
     */
    String mediaUrl = "";
    /**
     * nextStep uses whether this is empty to choose the next page.
     */
    String filedValue = ""; //植入哪个阶段的进度
    String titleAudioUrl = ""; //引导文字的语音链接
    String titleStr = ""; //引导文字
    Song song;
    /**
     * false means the track playing is the guidance audio. true means it is the stage audio. Only
     * the first completion sets it, and nothing clears it.
     */
    boolean isTitleAudioListened = false; //引导文字是否听过

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole stage, since the page is driven by audio and not
        // by touch.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_stimulate_activity);
        initView();
        getData();
        // Both callbacks stay registered for the life of the page and are removed in
        // finishActivity or onDestroy.
        PlayManager.getInstance(this).registerCallback(this);
        PlayManager.getInstance(this).registerProgressCallback(this);

        // Close does not leave at once. It opens the exit confirmation, as back does.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });
    }
    /**
     * Unregisters both callbacks before stop and release, so their state changes do not reach
     * onPlayStateChanged. nextStep also ends the page through here, after starting the next
     * activity.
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

    @Override
    protected void onDestroy() {
        // Covers destruction without finishActivity. This path removes the callbacks only and
        // leaves the player running.
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
        PlayManager.getInstance(this).unregisterProgressCallback(this);
    }
    protected  void initView() {
        close = (ImageView) findViewById(R.id.close);
        titleTextView = (TextView) findViewById(R.id.titleText);
        line1 = (RelativeLayout) findViewById(R.id.line1);
        line2 = (RelativeLayout) findViewById(R.id.line2);
        line3 = (RelativeLayout) findViewById(R.id.line3);
        line4 = (RelativeLayout) findViewById(R.id.line4);
        line5 = (RelativeLayout) findViewById(R.id.line5);
        // The bars start hidden. Each one is shown by its animation listener when its first pulse
        // begins.
        line1.setVisibility(View.INVISIBLE);
        line2.setVisibility(View.INVISIBLE);
        line3.setVisibility(View.INVISIBLE);
        line4.setVisibility(View.INVISIBLE);
        line5.setVisibility(View.INVISIBLE);
    }
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            mediaUrl = intent.getStringExtra("mediaUrl");
            filedValue = intent.getStringExtra("filedValue");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
        }
        // No guidance audio is dispatched when the URL is null or empty. The encoding and
        // local-or-stream choice match the stage audio branch in onPlayStateChanged.
        if (titleAudioUrl != null && !TextUtils.isEmpty(titleAudioUrl)) {
            final String editeAudioUrl = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil httpFileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil = new DataBaseUtil();
            if (AppUtils.checkFiles(editeAudioUrl) && dataBaseUtil.queryMusic(this, editeAudioUrl)) { //判断是否在数据库中記錄該文件
                Log.d(TAG, "播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + editeAudioUrl);
                PlayManager.getInstance(this).dispatch(song, TAG);

            }else {
                Log.d(TAG, "在线播放");
                httpFileUtil.downloadFile(this, titleAudioUrl, editeAudioUrl);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song, TAG);
            }
        }

        // When titleStr is missing, the title view keeps its layout text.
        if (titleStr != null && !TextUtils.isEmpty(titleStr)) {
            titleTextView.setText(titleStr);
        }
    }

    protected void onResume() {
        super.onResume();
    }
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPlayStateChanged( int state, Song song) {
        switch (state) {
            case -1: //播放出错
                Log.d("tag", "播放出错");
                // A playback error from either track opens the blocking retry dialog.
                showErrorDialog();
                break;
            case 1: //初始化成功
                Log.d("tag", "初始化成功");
                break;
            case 3: //播放准备完成
                // Playback begins only here, after the player reports the track as prepared.
                PlayManager.getInstance(this).startPlay();
                break;
            case 4: //播放准备完成后，即可开始播放音频
                Log.d("tag", "开始播放");
                // The flag is true only for the stage track, so the guidance audio plays without
                // the animation.
                if (isTitleAudioListened) {
                    startAnim();
                }
                break;
            case 5: //播放暂停
                Log.d("tag", "播放暂停");
                break;
            case 6: //播放停止
                Log.d("tag", "播放停止");
                break;
            case 7: //播放完成
                    // The first completion belongs to the guidance track and the second to the
                    // stage track. Example: guidance finishes, the flag goes false to true and
                    // mediaUrl is dispatched. Then stage finishes, the flag is already true, and
                    // the page moves on.
                    if (isTitleAudioListened) { //如果听过了引导语音
                        stopAnim();
                        nextStep();
                    }else { //如果第一次播音频则播放引导语音的下一个阶段音频
                        isTitleAudioListened = true;
                        // The stage URL is encoded into a file key the same way as the guidance
                        // URL in getData, so both share one cache layout.
                        final String editeAudioUrl = Base64.encodeToString(mediaUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                        HttpFileUtil httpFileUtil = new HttpFileUtil();
                        DataBaseUtil dataBaseUtil = new DataBaseUtil();

                        if (AppUtils.checkFiles(editeAudioUrl) && dataBaseUtil.queryMusic(this, editeAudioUrl)) {
                            Log.d(TAG, "播放了本地文件");
                            Song mediaSong = new Song(new Bundle());
                            mediaSong.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + editeAudioUrl);
                            PlayManager.getInstance(this).dispatch(mediaSong, TAG);
                        }else {
                            Log.d(TAG, "在线播放");
                            httpFileUtil.downloadFile(this, mediaUrl, editeAudioUrl);
                            Song mediaSong = new Song(new Bundle());
                            mediaSong.setPath(mediaUrl);
                            PlayManager.getInstance(this).dispatch(mediaSong, TAG);
                        }
                    }
                break;
            case 8: //播放器清除
                Log.d("tag", "播放器清除");
                break;
        }
    }

    @Override
    public void onProgress(int progress, int duration) {

    }

    @Override
    public void onShutdown() {

    }
    //下一步
    protected  void nextStep() {
        //增强好认知情况下的定义流程
        if (filedValue != null && !TextUtils.isEmpty(filedValue)) {
            // With filedValue set, the record page is opened for "endFeel" with isAbNormal false.
            // Otherwise only the record id goes to UpdateGoodCognitionLevel.
            Intent intent = new Intent(this, RecordPage.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            intent.putExtra("filedValue", "endFeel");
            intent.putExtra("isAbNormal", false);
            startActivity(intent);
            finishActivity();
        }else { //异动后强化好认知
            Intent intent = new Intent(this, UpdateGoodCognitionLevel.class);
            intent.putExtra("emdrRecordId", emdrRecordId);
            startActivity(intent);
            finishActivity();
        }
    }
    //获取被试好认知
    protected  void getGoodCognition() {
        // Fetches the text given by res.data and frames it inside the fixed prompt shown as the
        // title. A progress indicator covers the request.
        String url = WebConstant.SERVER_URL + "/getGoodCognition";
        RequestParams params = new RequestParams();
        params.add("emdrRecordId", emdrRecordId);
        NetworkProgress.show(this);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                NetworkProgress.dismiss();
                AppUtils.Toast(ImplantationPage.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The progress indicator is dismissed first on both outcomes, so it never stays on
                // screen after a reply.
                NetworkProgress.dismiss();
                StringResponse res = AppUtils.newGson().fromJson(response, StringResponse.class);
                if (res.code.equals(WebConstant.SERVER_SUCCESS)) {
                    // Builds the title by placing res.data between the fixed prefix and suffix.
                    String prefix = "现在请你想着刚才那件事和“";
                    String suffix = "”，仔细聆听耳机里的音频。";
                    String text = prefix + res.data + suffix;
                    titleTextView.setText(text);

                }else {
                   AppUtils.Toast(ImplantationPage.this, res.msg);
                }
            }
        });
    }

    //音频开始阶段的动画
    protected  void startAnim() {
        // Every bar pulses for 1000 ms. Offsets of 50, 150, 250, 150 and 50 ms are symmetric, so
        // the outer bars begin first and the middle bar last.
        setShowAnimation(line1, 1000, 50);
        setShowAnimation(line2, 1000, 150);
        setShowAnimation(line3, 1000, 250);
        setShowAnimation(line4, 1000, 150);
        setShowAnimation(line5, 1000, 50);
    }

    protected  void stopAnim() {
        // clearAnimation ends the endless pulse. The bars keep the VISIBLE state set by the
        // listener.
        line1.clearAnimation();
        line2.clearAnimation();
        line3.clearAnimation();
        line4.clearAnimation();
        line5.clearAnimation();
    }

    //设置视图动画透明度变化
    public void setShowAnimation(final View view, int duration, int offset) {
        // A null view or a negative duration leaves the view unchanged.
        if (view == null)
            return;

        if (duration < 0)
            return;

        AlphaAnimation mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowAnimation.setDuration(duration);
        mShowAnimation.setFillAfter(true);
        // -1 equals Animation.INFINITE, so the fade repeats until stopAnim clears it. setFillAfter
        // keeps the final alpha applied.
        mShowAnimation.setRepeatCount(-1);
        mShowAnimation.setStartOffset(offset);

        mShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is shown here and not before, so the bar stays hidden through its start
                // offset.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(mShowAnimation);
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }
    //测试中退出确认弹框
    protected  void showExitDialog() {
        // Back and close both reach this dialog. Leaving happens only through the cancel button,
        // which calls finishActivity.
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);  //创建dialog
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout confirm = (RelativeLayout) dialog.findViewById(R.id.continueButton);
        RelativeLayout cancel = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView) dialog.findViewById(R.id.showText);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.negativeText);
        TextView confirmBtn = (TextView) dialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        cancelBtn.setText("我想退出");
        confirmBtn.setText("继续练习");
        // The continue button only closes the dialog, so the current track keeps playing.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishActivity();
            }
        });
        // Cancelable, so back or a tap outside closes the dialog without leaving the page.
        dialog.setCancelable(true);
        dialog.show();
    }

    //网络加载异常
    protected  void showErrorDialog() {
        // Shown for any playback error.
        final  Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);  //创建dialog
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout confirm = (RelativeLayout) dialog.findViewById(R.id.continueButton);
        RelativeLayout cancel = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        TextView titleText = (TextView) dialog.findViewById(R.id.titleTextView);
        TextView showText = (TextView) dialog.findViewById(R.id.showText);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.negativeText);
        TextView confirmBtn = (TextView) dialog.findViewById(R.id.positiveText);

        titleText.setText("网络异常");
        showText.setText("网络不给力，检查网络再试试。");
        cancelBtn.setText("退出练习");
        confirmBtn.setText("重新加载");

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry streams again the track that failed: the guidance audio until it has
                // been heard, then the stage audio.
                Bundle extras = new Bundle();
                Song song = new Song(extras);
                song.setPath(isTitleAudioListened ? mediaUrl : titleAudioUrl);
                PlayManager.getInstance(ImplantationPage.this).dispatch(song, TAG);
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishActivity();
            }
        });
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }
}
