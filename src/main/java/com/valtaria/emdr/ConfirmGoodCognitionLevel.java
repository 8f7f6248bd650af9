/*
 * Runs one rating step of a session: it shows a title prompt, plays a guidance audio clip and
 * offers a wheel with the choices 01 to 07, then posts the chosen label to the server's
 * /implantation endpoint. onCreate binds views, registers this activity with the shared
 * PlayManager, and calls getData. getData reads the record id, title and audio URL from the
 * launching Intent, or asks the server for the title and audio when no URL was passed. The
 * server's reply to the rating picks the next screen: BodyScan, ImplantationPage, FinishPage or
 * AbNormalQuestion. Each of these receives the record id and the next title. Every exit path goes
 * through finishActivity, which unregisters, stops and releases the player before finishing.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.component.CustomNumberPicker;
import com.valtaria.emdr.constant.ServerResponse;
import com.valtaria.emdr.constant.StringResponse;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;

/**
 * Implements PlayManager.Callback so that player state changes reach onPlayStateChanged, which
 * starts playback once a dispatched clip is ready.
 */
public class ConfirmGoodCognitionLevel extends Activity implements PlayManager.Callback {
    Button continueButton;

    CustomNumberPicker numberPicker;
    TextView titleTextView;
    /**
     * Wheel labels indexed by picker value 0..6, so picking index 3 sends the answer "04"; the
     * array length sets the picker's maximum.
     */
    String[] goodNumbers = {"01", "02", "03", "04", "05", "06","07"};
    /**
     * Starts empty, but getData overwrites it with getStringExtra, which is null when the Intent
     * lacks the extra.
     */
    String emdrRecordId = "";
    Song song;

    /**
     * Serves as the log tag and is also passed to PlayManager.dispatch with each song.
     */
    String TAG = "ConfirmGoodLevel";
    String titleAudioUrl = "";
    String titleStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the prompt audio plays and the user decides.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_level_pick_activity);
        // Must run before getData, which writes into titleTextView.
        initView();
        // Registered before getData dispatches a song, so the "ready" state (code 3) reaches this
        // callback and triggers startPlay.
        PlayManager.getInstance(this).registerCallback(this);
        getData();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because displayed values are set with a minimum of 0, getValue returns the array
                // index rather than the label.
                int index = numberPicker.getValue();
                String answer = goodNumbers[index];
                Log.d("查看Value",answer);
                String serverUrl = WebConstant.SERVER_URL + "/implantation";
                RequestParams params = new RequestParams();
                params.add("emdrRecordId", emdrRecordId);
                params.add("answer", answer);
                // The progress indicator is dismissed in both onFailure and onSuccess, so every
                // reply clears it.
                NetworkProgress.show(ConfirmGoodCognitionLevel.this);
                AppUtils.newHttpClient().post(serverUrl, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.d(TAG, "查看有没有返回信息" + responseString);
                        NetworkProgress.dismiss();
                        Toast.makeText(ConfirmGoodCognitionLevel.this, WebConstant.NETWORK_ERROR,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        NetworkProgress.dismiss();
                        Log.d(TAG, "查看啊fanhuixinxi " + responseString);
                        ServerResponse serverResponse = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                        // A success code with abnormalFinished equal to EMDR_NORMAL_STATUS
                        // continues the normal flow; "1" and "2" leave it, and any other value
                        // does nothing.
                        if (serverResponse.code.equals(WebConstant.SERVER_SUCCESS)) {
                            if (serverResponse.data.abnormalFinished.equals(WebConstant.EMDR_NORMAL_STATUS)){
                                // 进入下一题
                                if (WebConstant.EMDR_FINISH_FLAG.equals(serverResponse.data.finishFlag)) {
                                    // When finishFlag matches EMDR_FINISH_FLAG the rounds are over
                                    // and the user goes to the body scan; otherwise another
                                    // ImplantationPage round starts.
                                    Intent intent = new Intent(ConfirmGoodCognitionLevel.this, BodyScan.class);
                                    intent.putExtra("emdrRecordId", emdrRecordId);
                                    intent.putExtra("mediaUrl", serverResponse.data.getMediaUrl());
                                    intent.putExtra("titleAudioUrl",serverResponse.data.nextEMDRResult.titleAudioUrl);
                                    intent.putExtra("titleStr",serverResponse.data.nextEMDRResult.titleStr);
                                    startActivity(intent);
                                    // Finishing through finishActivity stops and releases the
                                    // shared player, so this step's audio does not keep playing
                                    // under the next screen.
                                    finishActivity();
                                }else {
                                    Intent intent = new Intent(ConfirmGoodCognitionLevel.this, ImplantationPage.class);
                                    intent.putExtra("emdrRecordId", emdrRecordId);
                                    intent.putExtra("mediaUrl", serverResponse.data.getMediaUrl());
                                    intent.putExtra("titleAudioUrl",serverResponse.data.nextEMDRResult.titleAudioUrl);
                                    intent.putExtra("titleStr",serverResponse.data.nextEMDRResult.titleStr);
                                    startActivity(intent);
                                    finishActivity();
                                }

                            } else if ("1".equals(serverResponse.data.abnormalFinished)){
                                // 跳转结束页面
                                Intent intent = new Intent(ConfirmGoodCognitionLevel.this, FinishPage.class);
                                // FinishPage gets no mediaUrl, unlike the other three targets.
                                intent.putExtra("emdrRecordId", emdrRecordId);
                                intent.putExtra("titleAudioUrl",serverResponse.data.nextEMDRResult.titleAudioUrl);
                                intent.putExtra("titleStr",serverResponse.data.nextEMDRResult.titleStr);
                                startActivity(intent);
                                finishActivity();
                            } else if("2".equals(serverResponse.data.abnormalFinished)){
                                // 跳转异常页面
                                Intent intent = new Intent(ConfirmGoodCognitionLevel.this, AbNormalQuestion.class);
                                intent.putExtra("emdrRecordId", emdrRecordId);
                                intent.putExtra("mediaUrl", serverResponse.data.getMediaUrl());
                                intent.putExtra("titleAudioUrl",serverResponse.data.nextEMDRResult.titleAudioUrl);
                                intent.putExtra("titleStr",serverResponse.data.nextEMDRResult.titleStr);
                                // Along with the usual extras, AbNormalQuestion also receives
                                // "goodLevel" under the key "filedValue".
                                intent.putExtra("filedValue", "goodLevel");
                                startActivity(intent);
                                finishActivity();
                            }
                        } else {
                            // Appending "" turns a null msg into the text "null" rather than
                            // passing null to the toast helper.
                            AppUtils.Toast(ConfirmGoodCognitionLevel.this, serverResponse.msg + "");
                        }
                    }

                });
            }
        });
    }

    // 初始化评分滚轮
    private void initNumberPicker(String[] goodNumbers) {
        // Sets up the wheel: minimum first, then labels, then maximum, so the value range never
        // outgrows the label array (length 7 gives max 6).
        numberPicker = (CustomNumberPicker)findViewById(R.id.numberPicker);

        numberPicker.setMinValue(0);

        numberPicker.setDisplayedValues(goodNumbers);

        numberPicker.setMaxValue(goodNumbers.length - 1);
        // Turning off focus for the picker and its children stops its editable text field from
        // taking focus and opening the soft keyboard.
        numberPicker.setFocusable(false);
        numberPicker.setFocusableInTouchMode(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        setNumberPickerDividerColor(numberPicker);
    }

    /**
     * Recolors the wheel's divider through reflection on NumberPicker's private field
     * mSelectionDivider. If no field has that name, the loop ends and the divider keeps its
     * default look. If setting the field fails, the stack trace is printed. The loop breaks after
     * the first match.
     */
    private void setNumberPickerDividerColor(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.blueBorder));
                    pf.set(picker,colorDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Public click handler that reacts only to the view with id close, opening the same exit
     * dialog as the back button.
     */
    public void onClick(View view){
        if (view.getId() == R.id.close) {
            showExitDialog();
        }
    }

    protected void initView(){
        continueButton = (Button)findViewById(R.id.continueButton);
        titleTextView = (TextView)findViewById(R.id.titleText);
    }

    /**
     * Reads Intent extras, shows the title when one was passed and starts the prompt audio, then
     * always builds the rating wheel.
     */
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
        }
        if (titleStr !=null && !TextUtils.isEmpty(titleStr)) {
            titleTextView.setText(titleStr);
        }
        if(titleAudioUrl !=null && !TextUtils.isEmpty(titleAudioUrl)) {
            // The cache key is the URL-safe, unwrapped Base64 of the URL bytes, so the same URL
            // always maps to the same local file name and database entry.
            String musicName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil httpFileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil= new DataBaseUtil();
            // Plays the local copy only when both the file exists and the database has a record
            // for it; if either is missing, it streams the URL and starts a download for later
            // visits.
            if (AppUtils.checkFiles(musicName) && dataBaseUtil.queryMusic(this,musicName)) {
                //播放本地文件
                Log.d(TAG, "播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + musicName);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }else {
                //在线播放
                Log.d(TAG, "在线播放");
                httpFileUtil.downloadFile(this,titleAudioUrl,musicName);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }

        }else {
            // With no audio URL in the Intent, the server call both sets the title text and starts
            // the audio.
            getTitleAudioUrl();
        }
        initNumberPicker(goodNumbers);
    }

    /**
     * 获取引导问句
     */
    protected void getGoodCognition() {
        String serverUrl = WebConstant.SERVER_URL + "/getGoodCognition";
        RequestParams params = new RequestParams();
        params.add("emdrRecordId", emdrRecordId);
        NetworkProgress.show(this);
        AppUtils.newHttpClient().get(serverUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                NetworkProgress.dismiss();
                AppUtils.Toast(ConfirmGoodCognitionLevel.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                StringResponse stringResponse = AppUtils.newGson().fromJson(responseString, StringResponse.class);
                if (stringResponse.code.equals(WebConstant.SERVER_SUCCESS)) {
                    // The server's data string is inserted between the quotation marks of the
                    // prompt.
                    String showText = "当你想到那件事的时候，你现在觉得“"+stringResponse.data+"”的可信度有多大，用1-7来评分，1表示完全不相信，7表示完全相信。";
                    titleTextView.setText(showText);

                } else {
                    AppUtils.Toast(ConfirmGoodCognitionLevel.this,stringResponse.msg);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the user must confirm in the exit dialog.
        showExitDialog();
    }

    /**
     * Builds a full-screen confirm dialog. The view with id continueButton only dismisses the
     * dialog, while cancelButton dismisses it and leaves through finishActivity.
     */
    protected void showExitDialog() {
        final Dialog dialog= new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueLayout = (RelativeLayout) dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelLayout = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView)dialog.findViewById(R.id.showText);
        TextView negativeText = (TextView)dialog.findViewById(R.id.negativeText);
        TextView positiveText = (TextView)dialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finishActivity();
            }
        });
        // A cancelable dialog closes on back or an outside touch and leaves the activity running.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Unregisters first so no state callbacks arrive while the player is torn down; stop and
     * release run only when the player is not already released.
     */
    protected void finishActivity(){
        PlayManager.getInstance(this).unregisterCallback(this);
        if (!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also unregisters here so paths that destroy the activity without finishActivity still
        // remove the callback.
        PlayManager.getInstance(this).unregisterCallback(this);
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void onPlayStateChanged(int stateCode, Song info) {
        // Only code 3 acts, calling startPlay. Codes 4, 8 and -1 are only logged, and every other
        // code is ignored.
        switch (stateCode) {
            case 3:
                //准备开始播放
                PlayManager.getInstance(this).startPlay();
                break;
            case 4:
                //开始播放
                Log.d("tag", "开始播放");
                break;
            case 8:
                Log.d("tag", "播放器清除");
                break;
            case -1:
                //播放出错
                Log.d("tag", "播放出错");
                break;
            default:
                break;
        }

    }

    /**
     * Asks the server for the title text and audio of type "implantationLevel" for this record.
     * Unlike the other requests, it shows no progress indicator, and a failure is only logged.
     */
    protected void getTitleAudioUrl() {
        String serverUrl = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", "implantationLevel");
        params.add("emdrRecordId",emdrRecordId);
        AppUtils.newHttpClient().get(serverUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "获取引导音频失败" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看获取引导页的返回" + responseString);
                ServerResponse data = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(data.code)) {

                    // This local titleStr shadows the field, so the field keeps the value read
                    // from the Intent.
                    String titleStr = data.data.getTitleStr();
                    titleTextView.setText(titleStr);

                    // Unlike the title, the audio URL is stored in the field, and the same caching
                    // rules as in getData then decide between local playback and streaming.
                    titleAudioUrl = data.data.getTitleAudioUrl();
                    String musicName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil= new DataBaseUtil();
                    if (AppUtils.checkFiles(musicName) && dataBaseUtil.queryMusic(ConfirmGoodCognitionLevel.this,musicName)) {
                        //播放本地文件
                        Log.d(TAG, "播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + musicName);
                        PlayManager.getInstance(ConfirmGoodCognitionLevel.this).dispatch(song,TAG);
                    }else {
                        //在线播放
                        Log.d(TAG, "在线播放");
                        httpFileUtil.downloadFile(ConfirmGoodCognitionLevel.this,titleAudioUrl,musicName);
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        PlayManager.getInstance(ConfirmGoodCognitionLevel.this).dispatch(song,TAG);
                    }
                }

            }

        });
    }


}
