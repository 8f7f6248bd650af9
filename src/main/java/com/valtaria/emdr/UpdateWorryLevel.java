/*
 * Shows a worry-level picker from 00 to 10, plays a spoken title, and posts the chosen level to
 * the server's desensitization endpoint. onCreate lays out the views and registers for player
 * states. getData then reads the record id and title from the launching intent and plays the title
 * audio from a local copy or the network. If no audio URL was passed, getTitleAudioUrl fetches the
 * title first. The continue button sends the level and opens one of three next screens, depending
 * on the reply; the dialog's quit button and those moves go through finishActivity, which drops
 * the callback and releases the shared PlayManager before finishing.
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
import android.widget.ImageView;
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
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;

public class UpdateWorryLevel extends Activity implements PlayManager.Callback {
    WhiteNumberPicker numberPicker;
    Button continueButton;
    TextView titleTextView;
    Song song;
    ImageView close;
    /**
     * Labels shown by the picker; the picker's value is an index into this array, so value 7 is
     * sent as answer "07" and value 10 as "10".
     */
    String[] worryNumbers = new String[]{"00","01", "02", "03", "04", "05", "06", "07", "08", "09", "10"};
    /**
     * Sent with every request and passed to every next screen; stays "" only when there is no
     * intent, and becomes null if the intent lacks the extra.
     */
    String emdrRecordId="";
    String TAG="UpdateWorryLevel";
    /**
     * Filled from intent extras in getData or, when no audio URL was passed, from the server reply
     * in getTitleAudioUrl.
     */
    String titleAudioUrl ="";
    String titleStr ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is shown, since the user may be listening
        // rather than touching it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_level_pick_blue_activity);

        initView();
        // Registered before getData dispatches the title audio, so the state that triggers
        // startPlay in onPlayStateChanged is not missed.
        PlayManager.getInstance(this).registerCallback(this);

        // Must follow initView because it writes titleTextView, and it also builds numberPicker,
        // which the click handler below reads.
        getData();
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker value is 0 to 10 because initNumberPicker sets max to length - 1, so
                // the array lookup stays in range.
                int value = numberPicker.getValue();
                String answer = worryNumbers[value];
                Log.d("查看Value",answer );
                String url = WebConstant.SERVER_URL +"/desensitization";
                RequestParams params = new RequestParams();
                params.add("emdrRecordId", emdrRecordId);
                params.add("answer", answer);
                // This screen always reports its answer with the COGNITION type.
                params.add("desensitizationType","COGNITION");
                // The progress indicator is dismissed in both the failure and the success
                // callback.
                NetworkProgress.show(UpdateWorryLevel.this);
                AppUtils.newHttpClient().post(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.d(TAG, "查看有没有返回信息" + responseString);
                        NetworkProgress.dismiss();
                        // On failure the screen stays open, so the user can press continue again.
                        Toast.makeText(UpdateWorryLevel.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        NetworkProgress.dismiss();
                        Log.d(TAG, "查看啊fanhuixinxi " + responseString);
                        ServerResponse response = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                        // When the call succeeds, abnormalFinished picks the next screen; values
                        // other than the normal status, "1" or "2" leave the user here with no
                        // navigation.
                        if (response.code.equals(WebConstant.SERVER_SUCCESS)) {
                           if(response.data.abnormalFinished.equals(WebConstant.EMDR_NORMAL_STATUS)){
                               // The finish flag ends the loop at ConfirmGoodCognition; otherwise
                               // another stimulation round starts with the media and next title
                               // from the reply.
                               if(WebConstant.EMDR_FINISH_FLAG.equals(response.data.finishFlag)){
                                   Intent intent = new Intent(UpdateWorryLevel.this,ConfirmGoodCognition.class);
                                   intent.putExtra("emdrRecordId",emdrRecordId);
                                   startActivity(intent);
                                   // finishActivity stops the title audio and closes this screen,
                                   // so back from the next screen does not return here.
                                   finishActivity();
                               }else{
                                   Intent intent = new Intent(UpdateWorryLevel.this,StimulatePage.class);
                                   intent.putExtra("emdrRecordId",emdrRecordId);
                                   intent.putExtra("desensitizationType",response.data.desensitizationType);
                                   intent.putExtra("mediaUrl",response.data.getMediaUrl());
                                   intent.putExtra("nextTitleAudioUrl", response.data.nextEMDRResult.titleAudioUrl);
                                   intent.putExtra("nextTitleStr", response.data.nextEMDRResult.titleStr);
                                   startActivity(intent);
                                   finishActivity();
                               }

                           }else if(response.data.abnormalFinished.equals("1")) {
                               Intent intent = new Intent(UpdateWorryLevel.this,RecordPage.class);
                               intent.putExtra("emdrRecordId",emdrRecordId);
                               intent.putExtra("filedValue","endFeel");
                               intent.putExtra("isAbNormal",true);
                               intent.putExtra("abNormalType","worryLevel");
                               startActivity(intent);
                               finishActivity();
                           }else if(response.data.abnormalFinished.equals("2")) {
                               Intent intent = new Intent(UpdateWorryLevel.this,AbNormalQuestion.class);
                               intent.putExtra("emdrRecordId",emdrRecordId);
                               intent.putExtra("mediaUrl",response.data.getMediaUrl());
                               intent.putExtra("filedValue","worryLevel");
                               startActivity(intent);
                               finishActivity();
                           }

                        } else {
                            // The concatenation turns a null msg into the text "null" rather than
                            // failing.
                            AppUtils.Toast(UpdateWorryLevel.this, "" + response.msg);
                        }
                    }
                });

            }
        });
    }


    private void initNumberPicker(String[] numbers) {
        // The field is assigned here, so the continue handler works only after getData has run.
        numberPicker =  findViewById(R.id.numberPicker);
        //设置最小值
        numberPicker.setMinValue(0);
        //设置值
        numberPicker.setDisplayedValues(numbers);
        //设置最大值
        numberPicker.setMaxValue(numbers.length - 1);
        // Blocking focus on the picker and its children keeps its inner text field from taking
        // focus, so values are chosen by scrolling, not typing.
        numberPicker.setFocusable(false);
        numberPicker.setFocusableInTouchMode(false);
        numberPicker.setDescendantFocusability(WhiteNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //设置分割线颜色
        setNumberPickerDividerColor(numberPicker);
    }

    /**
     * 更改分割线的颜色值
     */
    private void setNumberPickerDividerColor(NumberPicker numberPicker) {
        // The divider field is declared on NumberPicker itself, so the lookup uses
        // NumberPicker.class; getDeclaredFields on the subclass would not list it.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                // The field is private, so access must be opened before set; any failure is only
                // printed and the default divider stays.
                pf.setAccessible(true);
                try {
                    //设置分割线的颜色值
                    pf.set(numberPicker, new ColorDrawable(ContextCompat.getColor(this,R.color.sixtyWhite)));
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Stops after the first match; if no field has that name, the loop ends without
                // changing anything.
                break;

            }
        }

    }

    /**
     * Acts only on the close view, opening the exit dialog; clicks from other ids are ignored.
     */
    public void onClick(View v){
        int id = v.getId();
        if(id==R.id.close){
            showExitDialog();
        }
    }

    protected void initView() {
        continueButton = (Button) findViewById(R.id.continueButton);
        titleTextView = findViewById(R.id.titleText);
        close= (ImageView) findViewById(R.id.close);
    }

    /**
     * Reads the extras, shows the title, and starts the title audio, then builds the picker last.
     */
    protected void getData() {
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
        }
        // An empty or missing title leaves the layout's default text in place.
        if(titleStr!=null&&!TextUtils.isEmpty(titleStr)){
            titleTextView.setText(titleStr);
        }

        if(titleAudioUrl!=null&&!TextUtils.isEmpty(titleAudioUrl)){
            // URL-safe, unwrapped Base64 of the URL gives a name without slashes or line breaks,
            // used both as the cache file name and as the database key.
            String fileName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil httpFileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil = new DataBaseUtil();
            // The local file is played only when it exists on disk and the database also has a
            // record for it.
            if (AppUtils.checkFiles(fileName) && dataBaseUtil.queryMusic(this, fileName)) {
                Log.d(TAG,"播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + fileName);
                PlayManager.getInstance(this).dispatch(song,TAG);
            } else {
                Log.d(TAG,"在线播放");
                // Otherwise the file is downloaded for next time while the same URL is streamed
                // now.
                httpFileUtil.downloadFile(this, titleAudioUrl, fileName);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }
        }else{
            // With no audio URL from the intent, the title and audio come from the server instead.
            getTitleAudioUrl();
        }
        initNumberPicker(worryNumbers);
    }

    /**
     * Back does not leave directly; it asks through the same exit dialog as the close view.
     */
    @Override
    public void onBackPressed(){
        showExitDialog();
    }


    /**
     * Asks whether to quit, warning that progress is not kept; the labels are set in code over the
     * shared dialog layout.
     */
    protected void showExitDialog() {
        final Dialog exitDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        exitDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = exitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = exitDialog.findViewById(R.id.cancelButton);
        TextView showText = exitDialog.findViewById(R.id.showText);
        TextView negativeText = exitDialog.findViewById(R.id.negativeText);
        TextView positiveText = exitDialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");

        // The continue choice only closes the dialog and returns to the picker.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        // The quit choice goes through finishActivity, so audio is stopped and released before the
        // activity ends.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finishActivity();
            }
        });
        // Back or a touch outside closes the dialog the same way as continue.
        exitDialog.setCancelable(true);
        exitDialog.show();
    }

    /**
     * Unregisters first so no player state arrives during teardown, and stops and releases only if
     * the player is not already released.
     */
    protected void finishActivity(){
        PlayManager.getInstance(this).unregisterCallback(this);
        if(!PlayManager.getInstance(this).isReleased()){
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    /**
     * Also unregisters here, for exits that do not pass through finishActivity, such as the system
     * destroying the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
    }


    /**
     * Only state 3 acts, by starting playback of the dispatched song; the other listed states only
     * log or do nothing.
     */
    @Override
    public void onPlayStateChanged(int state, Song song) {
        switch (state) {
            case -1:  //播放出错
                Log.d("tag", "播放出错");
                break;
            case 1:
                break;
            case 3:
                PlayManager.getInstance(this).startPlay();
                break;
            case 4:
                Log.d("tag", "开始播放");
                break;
            case 8:
                Log.d("tag", "播放器清除");
                break;
        }
    }

    /**
     * Nothing is done when the player shuts down.
     */
    @Override
    public void onShutdown() {

    }


    /**
     * Asks the server for this record's desenFeel title text and audio URL, then shows the text
     * and plays the audio with the same local-or-online choice as getData.
     */
    protected void getTitleAudioUrl() {
        String url = WebConstant.SERVER_URL + "/emdr/title/str";
        RequestParams params = new RequestParams();
        params.add("titleType", "desenFeel");
        params.add("emdrRecordId", emdrRecordId);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure only a log is written, so the default title stays and no audio plays.
                Log.d(TAG, "获取引导音频失败" + responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看获取引导页的返回" + responseString);
                ServerResponse response = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(response.code)) {
                    String titleStr = response.data.getTitleStr();
                    titleTextView.setText(titleStr);

                    // Stored in the field so the URL matches the cache name computed from it.
                    titleAudioUrl = response.data.getTitleAudioUrl();
                    String fileName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                    HttpFileUtil httpFileUtil = new HttpFileUtil();
                    DataBaseUtil dataBaseUtil = new DataBaseUtil();
                    if (AppUtils.checkFiles(fileName) && dataBaseUtil.queryMusic(UpdateWorryLevel.this, fileName)) {
                        Log.d(TAG,"播放了本地文件");
                        song = new Song(new Bundle());
                        song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + fileName);
                        PlayManager.getInstance(UpdateWorryLevel.this).dispatch(song,TAG);
                    } else {
                        Log.d(TAG,"在线播放");
                        httpFileUtil.downloadFile(UpdateWorryLevel.this, titleAudioUrl, fileName);
                        song = new Song(new Bundle());
                        song.setPath(titleAudioUrl);
                        PlayManager.getInstance(UpdateWorryLevel.this).dispatch(song,TAG);
                    }

                }
            }
        });
    }

}
