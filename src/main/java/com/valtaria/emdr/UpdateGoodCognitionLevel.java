/*
 * Runs one rating step of an EMDR session: the user picks a score from 1 to 7 on a wheel, the
 * choice is posted to the server, and the reply decides which screen opens next. On creation it
 * reads the record id and an optional title and guide audio from the launching intent. It plays
 * that audio through the shared PlayManager, from a cached file when both the file and its
 * database entry exist, otherwise by streaming while downloading. It also fetches the statement
 * text to show in the title. The activity registers as a PlayManager callback so it can start
 * playback once the player reports ready, and the exit paths shown here go through finishActivity,
 * which unregisters and stops the player before closing.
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
import com.valtaria.emdr.component.WhiteNumberPicker;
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

public class UpdateGoodCognitionLevel extends Activity implements PlayManager.Callback{
    /**
     * Left empty, so a shutdown notice from the player changes nothing on this screen.
     */
    public void onShutdown() {
    }



    Button continueButton;


    WhiteNumberPicker numberPicker;
    Song song;
    TextView titleTextView;

    /**
     * Labels shown on the picker; the picker's value is an index into this array, so index 0 shows
     * and sends "01" and index 6 sends "07".
     */
    String[] goodNumbers = {"01", "02", "03", "04", "05", "06", "07"};
    /**
     * Session record sent with every request; stays empty until getData copies it from the intent.
     */
    String emdrRecordId = "";
    String   TAG= "UpdateGoodCognitionLevel";

    /**
     * Guide audio URL and title text, filled from the intent; the URL can also come from the
     * server when the intent gives none.
     */
    String  titleAudioUrl="";
    String  titleStr="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the guide audio plays and the user decides.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_level_pick_blue_activity);
        // Views must be bound before getData, which writes the title and builds the picker.
        initView();
        // Registering before getData dispatches a song lets the ready state (3) reach
        // onPlayStateChanged, which is where playback is started.
        PlayManager.getInstance(this).registerCallback(this);
        getData();
        // Both this request and getData's title step write titleTextView; whichever write happens
        // last is what the user sees.
        getGoodCognition();
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = numberPicker.getValue();
                // The picker value is the array index, e.g. the third row gives value 2 and answer
                // "03".
                String answer = goodNumbers[value];
                Log.d("查看Value", answer);
                String url = WebConstant.SERVER_URL + "/implantation";
                RequestParams params = new RequestParams();
                params.add("emdrRecordId", emdrRecordId);
                params.add("answer", answer);
                // The progress overlay is dismissed in both callbacks, so it clears whether the
                // post succeeds or fails.
                NetworkProgress.show(UpdateGoodCognitionLevel.this);
                AppUtils.newHttpClient()
                        .post(url, params, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Log.d(TAG, "查看有没有返回信息" + responseString);
                                NetworkProgress.dismiss();
                                Toast.makeText(UpdateGoodCognitionLevel.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                NetworkProgress.dismiss();
                                Log.d(TAG, "查看啊fanhuixinxi " + responseString);
                                ServerResponse response = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                                // Routes on the reply: a normal status goes to BodyScan when
                                // finishFlag matches the finish flag, otherwise to
                                // ImplantationPage; "1" goes to RecordPage and "2" to
                                // AbNormalQuestion; any other status leaves this screen open with
                                // no message.
                                if (response.code.equals(WebConstant.SERVER_SUCCESS)) {
                                    if(response.data.abnormalFinished.equals(WebConstant.EMDR_NORMAL_STATUS)) {
                                        if (WebConstant.EMDR_FINISH_FLAG.equals(response.data.finishFlag)) {
                                            Intent intent = new Intent(UpdateGoodCognitionLevel.this, BodyScan.class);
                                            intent.putExtra("emdrRecordId", emdrRecordId);
                                            intent.putExtra("mediaUrl", response.data.getMediaUrl());


                                            // The next screen's title and audio are passed only
                                            // when the server supplied them; otherwise the next
                                            // screen gets neither extra.
                                            if (response.data.nextEMDRResult != null) {
                                                intent.putExtra("titleAudioUrl", response.data.nextEMDRResult.titleAudioUrl);
                                                intent.putExtra("titleStr", response.data.nextEMDRResult.titleStr);

                                            }


                                            startActivity(intent);
                                            // Ends through finishActivity so the player is stopped
                                            // and released and this callback removed as the screen
                                            // closes.
                                            finishActivity();
                                        } else {
                                            Intent intent = new Intent(UpdateGoodCognitionLevel.this, ImplantationPage.class);
                                            intent.putExtra("emdrRecordId", emdrRecordId);
                                            intent.putExtra("mediaUrl", response.data.getMediaUrl());

                                            if (response.data.nextEMDRResult != null) {
                                                intent.putExtra("titleAudioUrl", response.data.nextEMDRResult.titleAudioUrl);
                                                intent.putExtra("titleStr", response.data.nextEMDRResult.titleStr);

                                            }

                                            startActivity(intent);
                                            finishActivity();
                                        }
                                    } else if("1".equals(response.data.abnormalFinished)){
                                        Intent intent = new Intent(UpdateGoodCognitionLevel.this, RecordPage.class);
                                        intent.putExtra("emdrRecordId", emdrRecordId);
                                        // Tells the record page it was reached by an abnormal end
                                        // and names the field it is for.
                                        intent.putExtra("isAbNormal", true);
                                        intent.putExtra("filedValue", "endFeel");
                                        startActivity(intent);
                                        finishActivity();

                                    } else if("2".equals(response.data.abnormalFinished)){
                                        Intent intent = new Intent(UpdateGoodCognitionLevel.this, AbNormalQuestion.class);
                                        intent.putExtra("emdrRecordId", emdrRecordId);
                                        intent.putExtra("mediaUrl", response.data.getMediaUrl());
                                        intent.putExtra("filedValue", "goodLevel");
                                        if (response.data.nextEMDRResult != null) {
                                            intent.putExtra("titleAudioUrl", response.data.nextEMDRResult.titleAudioUrl);
                                            intent.putExtra("titleStr", response.data.nextEMDRResult.titleStr);
                                        }
                                        startActivity(intent);
                                        finishActivity();
                                    }
                                } else {
                                    // A reply with a non-success code shows the server's message
                                    // and keeps the user here to retry.
                                    AppUtils.Toast(UpdateGoodCognitionLevel.this, "" + response.msg);
                                }




                            }
                        });

            }


        });
    }
    /**
     * Sets the picker to show the given labels at indexes 0 to length-1; with seven labels the
     * range is 0 to 6. Blocking descendant focus keeps the inner text field from taking focus, so
     * the user can only scroll the wheel.
     */
    private void initNumberPicker(String[] goodNumbers) {
        numberPicker = (WhiteNumberPicker) findViewById(R.id.numberPicker);
        numberPicker.setMinValue(0);
        // Displayed values are set before the max so the label array already covers the range when
        // the max grows to 6.
        numberPicker.setDisplayedValues(goodNumbers);
        numberPicker.setMaxValue(goodNumbers.length - 1);
        numberPicker.setFocusable(false);
        numberPicker.setFocusableInTouchMode(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setNumberPickerDividerColor(numberPicker);
    }
    /**
     * Recolors the line drawn around the selected row by setting the platform NumberPicker's
     * private mSelectionDivider field through reflection. Fields are looked up on
     * NumberPicker.class, not the subclass, because getDeclaredFields returns only fields declared
     * by that exact class. If the field is absent the loop ends with no change, and a failed set
     * is only printed.
     */
    private void setNumberPickerDividerColor(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(ContextCompat.getColor(this, R.color.sixtyWhite)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

        }
    }


    /**
     * Handles only the close view, which opens the exit confirmation; any other id does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                showExitDialog();
        }

    }

    protected void initView() {
        continueButton = ((Button) findViewById(R.id.continueButton));
        titleTextView = (TextView) findViewById(R.id.titleText);
    }

    /**
     * Reads the extras, shows the given title, and starts the guide audio: with a URL present it
     * plays it at once, otherwise it asks the server for one. The picker is set up last, whichever
     * path the audio takes.
     */
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");

        }
        if (titleStr != null && !TextUtils.isEmpty(titleStr)) {
            titleTextView.setText(titleStr);
        }
        if (titleAudioUrl != null && !TextUtils.isEmpty(titleAudioUrl)) {
            // URL-safe, unwrapped Base64 of the URL bytes gives a file name with no slash, plus
            // sign or line break, used as the cache key both on disk and in the database.
            String name =  Base64.encodeToString(titleAudioUrl.getBytes() , Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil httpFileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil = new DataBaseUtil();
            // The cached copy is used only when the file exists and the database also lists it;
            // otherwise the file is downloaded for next time while this playback streams from the
            // URL.
            if(AppUtils.checkFiles(name)&& dataBaseUtil.queryMusic(this, name)){
                Log.d(TAG, "播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH+name);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }else{
                Log.d(TAG, "在线播放");
                httpFileUtil.downloadFile(this,titleAudioUrl,name);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }

        } else {
            getTitleAudioUrl();
        }

        initNumberPicker(goodNumbers);

    }

    /**
     * Fetches the statement to be rated and puts it inside a fixed question asking how believable
     * it feels now on a 1 to 7 scale, where 1 is not at all and 7 is fully.
     */
    protected void getGoodCognition() {
        String url = WebConstant.SERVER_URL + "/getGoodCognition";
        RequestParams params = new RequestParams();
        params.add("emdrRecordId", emdrRecordId);
        NetworkProgress.show(this);
        AppUtils.newHttpClient()
                .get(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        NetworkProgress.dismiss();
                        AppUtils.Toast(UpdateGoodCognitionLevel.this, WebConstant.NETWORK_ERROR);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        NetworkProgress.dismiss();
                        StringResponse response = AppUtils.newGson().fromJson(responseString, StringResponse.class);
                        if (response.code.equals(WebConstant.SERVER_SUCCESS)) {
                            String titleText = "当你想到那件事的时候，你现在觉得“" + response.data + "”的可信度有多大，用1-7来评分，1表示完全不相信，7表示完全相信。";
                            titleTextView.setText(titleText);
                        } else {
                            AppUtils.Toast(UpdateGoodCognitionLevel.this, response.msg);
                        }

                    }
                });
    }

    /**
     * Back does not close directly; it goes through the same confirmation as the close view.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Full-screen confirm dialog warning that progress will not be kept. The continueButton area
     * only dismisses it; the cancelButton area dismisses it and closes the screen through
     * finishActivity. Because it is cancelable, back or an outside touch also just dismisses it.
     */
    protected void showExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueLayout = (RelativeLayout) dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelLayout = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView) dialog.findViewById(R.id.showText);
        TextView negativeText = (TextView) dialog.findViewById(R.id.negativeText);
        TextView positiveText = (TextView) dialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");

        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishActivity();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }
    /**
     * Shared exit path: drops the callback, stops and releases the player only when it is not
     * already released, then finishes the activity.
     */
    protected void finishActivity(){
        PlayManager.getInstance(this).unregisterCallback(this);
        if(!PlayManager.getInstance(this).isReleased()){
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destroys that do not pass through finishActivity, such as the system ending the
        // activity.
        PlayManager.getInstance(this).unregisterCallback(this);
    }
    @Override
    public void onPlayStateChanged(int status, Song song) {

        // Player states: 3 ready, 4 playing, -1 error, 8 cleared
        switch (status) {
            // Playback is started here when the player reports ready, after a dispatch from
            // getData or getTitleAudioUrl.
            case 3:
                PlayManager.getInstance(this).startPlay();
                break;

            case 4:
                Log.d("tag", "开始播放");
                break;

            case -1:
                Log.d("tag", "播放出错");
                break;

            case 8:
                Log.d("tag", "播放器清除");
                break;

            default:
        }
    }



    /**
     * Asks the server for the title and guide audio of this rating step when the intent carried no
     * URL. Unlike the other requests it shows no progress overlay and only logs a failure, so the
     * screen stays usable without audio.
     */
    protected void getTitleAudioUrl() {
        String url = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType","implantationLevel");
        params.add("emdrRecordId", emdrRecordId);

        AppUtils.newHttpClient()
                .get(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.d(TAG, "获取引导音频失败" + responseString);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Log.d(TAG, "查看获取引导页的返回" + responseString);
                        ServerResponse response = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                        if (WebConstant.SERVER_SUCCESS.equals(response.code)) {
                            // This local shadows the titleStr field, so only the displayed text
                            // changes; the field keeps its intent value.
                            String titleStr = response.data.getTitleStr();

                            titleTextView.setText(titleStr);

                            titleAudioUrl = response.data.getTitleAudioUrl();
                            // Same cache key and local-or-stream choice as in getData.
                            String name =  Base64.encodeToString(titleAudioUrl.getBytes() , Base64.NO_WRAP | Base64.URL_SAFE);
                            HttpFileUtil httpFileUtil = new HttpFileUtil();
                            DataBaseUtil dataBaseUtil = new DataBaseUtil();
                            if(AppUtils.checkFiles(name)&& dataBaseUtil.queryMusic(UpdateGoodCognitionLevel.this, name)){
                                Log.d(TAG, "播放了本地文件");
                                song = new Song(new Bundle());
                                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH+name);
                                PlayManager.getInstance(UpdateGoodCognitionLevel.this).dispatch(song,TAG);
                            }else{
                                Log.d(TAG, "在线播放");
                                httpFileUtil.downloadFile(UpdateGoodCognitionLevel.this,titleAudioUrl,name);
                                song = new Song(new Bundle());
                                song.setPath(titleAudioUrl);
                                PlayManager.getInstance(UpdateGoodCognitionLevel.this).dispatch(song,TAG);
                            }
                        }
                    }
                });
    }
}
