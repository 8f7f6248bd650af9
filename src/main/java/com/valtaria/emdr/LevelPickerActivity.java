/*
 * Lets the user pick a level on a scroll wheel, plays a spoken guide, saves the chosen value to
 * the server and then opens RecordPage for the next step. onCreate calls initView, then getData,
 * which reads the intent extras and picks one of two scales: goodLevel uses 01–07 and any other
 * field uses 00–10. getData then plays the guide audio from a local cache file or streams it, or
 * asks getTitleAudioUrl to fetch it. Playback is started in onPlayStateChanged through the
 * registered PlayManager callback. Pressing continue posts the value, and the response decides
 * which RecordPage step follows. finishActivity is the shared exit: it unregisters the callback
 * and stops and releases the player.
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
import com.valtaria.emdr.constant.FiledValue;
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

/**
 * Implements PlayManager.Callback so that player state changes arrive in onPlayStateChanged. It is
 * registered in onCreate and unregistered in finishActivity and onDestroy.
 */
public class LevelPickerActivity extends Activity implements PlayManager.Callback {
    Button continueButton;
    CustomNumberPicker numberPicker;
    /**
     * The picker index maps into this array: index 0 shows "01", so the value sent is the index
     * plus one, written as two digits.
     */
    String [] goodNumbers ={"01","02","03","04","05","06","07"};
    /**
     * Here the index and the shown number are equal, from 00 at index 0 to 10 at index 10.
     */
    String [] worryNumbers ={"00","01","02","03","04","05","06","07","08","09","10"};
    String emdrRecordId="";
    /**
     * Picks the scale. It is also sent to the server as the column name ("col") and as the guide's
     * titleType.
     */
    String filedValue="";
    String TAG="LevelPickerActivity";
    TextView titleTextView;
    String titleAudioUrl="";
    String titleStr="";
    Song song;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_level_pick_activity);
        // initView must run before getData, because getData writes to titleTextView. getData also
        // creates numberPicker, which the click listener below reads.
        initView();
        getData();
        PlayManager.getInstance(this).registerCallback(this);

        //点击继续
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker's minimum is 0, so getValue is an index into the displayed array. For
                // example, position 2 gives "03" on the good scale and "02" on the worry scale.
                int position=numberPicker.getValue();
                String value="";
                // This must choose the same array that getData passed to initNumberPicker, or the
                // index would map to the wrong label.
                if (filedValue.equals("goodLevel")){
                    value=goodNumbers[position];
                }else {
                    value=worryNumbers[position];
                }
                Log.d("查看Value",value);
                String url= WebConstant.SERVER_URL+"/updateEMDRRecord";
                RequestParams params=new RequestParams();
                params.add("col",filedValue);
                params.add("emdrRecordId",emdrRecordId);
                params.add("value",value);
                Log.d(TAG,"查看emdrId"+emdrRecordId+"col= "+filedValue);
                // The progress indicator is dismissed in both onFailure and onSuccess.
                NetworkProgress.show(LevelPickerActivity.this);
                AppUtils.newHttpClient().post(url, params, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.d(TAG,"查看有没有返回信息"+responseString);
                        NetworkProgress.dismiss();
                        Toast.makeText(LevelPickerActivity.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        NetworkProgress.dismiss();
                        Log.d(TAG,"查看啊fanhuixinxi "+responseString);
                        ServerResponse r= AppUtils.newGson().fromJson(responseString,ServerResponse.class);
                        if(r.code.equals(WebConstant.SERVER_SUCCESS)){
                            // An abnormal finish takes precedence over the normal flow. Whichever
                            // scale was used, it jumps to the endFeel step, marked with isAbNormal
                            // and abNormalType "worryLevel".
                            if (WebConstant.EMDR_FINISH_FLAG.equals(r.data.abnormalFinished)){
                                Intent intent=new Intent(LevelPickerActivity.this, RecordPage.class);
                                intent.putExtra("emdrRecordId",emdrRecordId);
                                intent.putExtra("filedValue","endFeel");
                                intent.putExtra("isAbNormal",true);
                                intent.putExtra("abNormalType","worryLevel");
                                intent.putExtra("titleAudioUrl",r.data.titleAudioUrl);
                                intent.putExtra("titleStr",r.data.titleStr);
                                startActivity(intent);
                                // finishActivity stops and releases the guide audio before this
                                // screen closes.
                                finishActivity();
                            }else {
                                // In the normal flow, goodLevel leads to the emotion step and any
                                // other field leads to bodyFeel. The server's guide URL and text
                                // are passed on to the next page as extras.
                                if(filedValue.equals("goodLevel")){
                                    Intent intent=new Intent(LevelPickerActivity.this,RecordPage.class);
                                    intent.putExtra("emdrRecordId",emdrRecordId);
                                    intent.putExtra("filedValue","emotion");
                                    intent.putExtra("titleAudioUrl",r.data.titleAudioUrl);
                                    intent.putExtra("titleStr",r.data.titleStr);
                                    startActivity(intent);
                                    finishActivity();
                                }else {
                                    Intent intent=new Intent(LevelPickerActivity.this,RecordPage.class);
                                    intent.putExtra("emdrRecordId",emdrRecordId);
                                    intent.putExtra("filedValue","bodyFeel");
                                    intent.putExtra("titleAudioUrl",r.data.titleAudioUrl);
                                    intent.putExtra("titleStr",r.data.titleStr);
                                    startActivity(intent);
                                    finishActivity();
                                }
                            }
                        }else {
                            // If the server reports an error, its message is shown and the
                            // activity stays open, so the user can press continue again.
                            AppUtils.Toast(LevelPickerActivity.this,""+r.msg);
                        }
                    }
                });

            }
        });
    }

    /**
     *初始化滑轮
     */
    private void initNumberPicker(String []values){
        // Setting the displayed values before the maximum means the range never grows past the
        // array length.
        numberPicker = (CustomNumberPicker) findViewById(R.id.numberPicker);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(values);
        numberPicker.setMaxValue(values.length - 1);
        //设置focus属性，使NumberPicker不获取焦点
        numberPicker.setFocusable(false);
        numberPicker.setFocusableInTouchMode(false);
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //设置上下两行横线的颜色
        setNumberPickerDividerColor(numberPicker);
    }

    /**
     * Uses reflection to replace the drawable in NumberPicker's private mSelectionDivider field.
     * If no field has that name, the loop ends with nothing changed. If the set call fails, the
     * exception is printed and ignored. The break stops the loop after the first match.
     */
    private void setNumberPickerDividerColor(NumberPicker numberPicker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    //在这里改变颜色
                    pf.set(numberPicker, new ColorDrawable(ContextCompat.getColor
                            (LevelPickerActivity.this, R.color.blueBorder)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Only the close view is handled, and it asks for confirmation instead of exiting at once.
     * Other view ids are ignored.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.close://点击退出(返回)
                showExitDialog();
                break;
        }
    }
    protected void initView(){
        continueButton=(Button)findViewById(R.id.continueButton);
        titleTextView=(TextView)findViewById(R.id.titleText);
    }

    /**
     * If the intent is null, the fields keep their "" defaults. A missing extra makes the field
     * null.
     */
    protected void getData() {

        Intent intent = getIntent();
        if(intent!=null){
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            filedValue = intent.getStringExtra("filedValue");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
        }

        //设置text
        titleTextView.setText(FiledValue.getText(filedValue));
        //控制滑轮的显示数组
        if (filedValue.equals("goodLevel")){
            initNumberPicker(goodNumbers);
        }
        else{
            initNumberPicker(worryNumbers);
        }
        Log.d(TAG,"看看有没有titleAudioURL="+titleAudioUrl+"titleStr ="+titleStr);

        //播放引导语
        if(titleAudioUrl!=null && !TextUtils.isEmpty(titleAudioUrl)){
            // The URL is encoded as URL-safe Base64 with no line wraps to make the cache file
            // name. The same URL always gives the same name, which is how a later visit finds the
            // cached file.
            String fileName= Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            //判断本地是否有文件,查询数据库里是否有内容，已下载完成
            HttpFileUtil httpFileUtil=new HttpFileUtil();
            DataBaseUtil dataBaseUtil=new DataBaseUtil();
            // A file with no matching database entry falls through to the streaming branch.
            if(AppUtils.checkFiles(fileName) && dataBaseUtil.queryMusic(LevelPickerActivity.this,fileName)){//本地有文件
                Log.d(TAG,"播放了本地文件");
                song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH +fileName);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }else {
                Log.d(TAG,"在线播放");
                // The file is downloaded for later visits while this visit streams from the remote
                // URL.
                httpFileUtil.downloadFile(this,titleAudioUrl,fileName);
                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song,TAG);
            }
        }else {//播放接口
            // With no URL in the intent, the guide text and audio are both fetched from the
            // server.
            getTitleAudioUrl();
        }
        //显示
        if(titleStr!=null && !TextUtils.isEmpty(titleStr)){
            titleTextView.setText(titleStr);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     *退出训练提示框
     *
     */
    protected void showExitDialog(){
        // Continue only dismisses the dialog. The other button exits through finishActivity, which
        // drops the progress as the message warns. Because the dialog is cancelable, back
        // dismisses it just like continue.
        final Dialog dialog=new Dialog(this,R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueBtn=dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelBtn= dialog.findViewById(R.id.cancelButton);
        TextView showText=dialog.findViewById(R.id.showText);
        TextView negativeText=dialog.findViewById(R.id.negativeText);
        TextView positiveText=dialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");
        //设置继续点击
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //设置退出
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LevelPickerActivity.this.finishActivity();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    protected void finishActivity(){
        // The callback is unregistered first, so this activity no longer reacts to state changes
        // while the player stops. Release is skipped if the player is already released.
        PlayManager.getInstance(this).unregisterCallback(this);
        if(!PlayManager.getInstance(this).isReleased()){//播放器
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the activity is destroyed without going through finishActivity.
        PlayManager.getInstance(this).unregisterCallback(this);
    }

    /**
     *获取引导页语音和文字
     */
    protected void getTitleAudioUrl(){
        String url=WebConstant.SERVER_URL+"/emdr/title/str";
        RequestParams params=new RequestParams();
        // The current field is sent as titleType, so the server returns the guide for this step.
        params.add("titleType",filedValue);
        params.add("emdrRecordId",emdrRecordId);
        Log.d(TAG,"看看走没走获取方法"+filedValue);
        AppUtils.newHttpClient().get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //网络错误等
                Log.d(TAG,"获取引导音频失败"+responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG,"查看获取引导页的返回"+responseString);
                ServerResponse r=AppUtils.newGson().fromJson(responseString,ServerResponse.class);
                // Putting the constant first makes a null code count as failure instead of
                // throwing.
                if(WebConstant.SERVER_SUCCESS.equals(r.code)){
                    // This local variable hides the field, so the titleStr field keeps the
                    // intent's value.
                    String titleStr=r.data.getTitleStr();
                    titleTextView.setText(titleStr);
                    // Unlike the path in getData, this URL is streamed only and not saved to the
                    // local cache.
                    titleAudioUrl=r.data.getTitleAudioUrl();
                    Bundle bundle = new Bundle();
                    song = new Song(bundle);
                    song.setPath(titleAudioUrl);
                    song.setTitle("引导音频");
                    // The tag passed to dispatch here is "123", while getData passes TAG.
                    PlayManager.getInstance(LevelPickerActivity.this).dispatch(song,"123");
                }
            }
        });
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        // State 3 is the only state that takes action: it calls startPlay. States -1, 4 and 8 are
        // only logged, and any other state is ignored.
        switch (state){
            case -1:
                Log.d("tag","播放出错");
                break;
            case 3:
                PlayManager.getInstance(this).startPlay();
                break;
            case 4:
                Log.d("tag","开始播放");
                break;
            case 8:
                Log.d("tag","播放器清除");
                break;
        }
    }

    @Override
    public void onShutdown() {

    }
}
