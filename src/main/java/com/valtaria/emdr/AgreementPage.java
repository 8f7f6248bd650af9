/*
 * Shows an agreement screen and leads on to RecordPage. In onCreate it keeps the screen on and
 * reads the record id, title and title-audio URL from the launching intent. It plays that audio
 * through the shared PlayManager, from a cached local file if one exists and otherwise from the
 * URL while downloading it. It also fetches the agreement text from the server. The checkbox
 * enables or disables the confirm button, and confirming starts RecordPage. Back and the close
 * icon both open an exit dialog, and leaving through either path stops and releases the player
 * before finishing.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Implements PlayManager.Callback so the shared player reports state changes here. It is
 * registered in onCreate and unregistered in both finishActivity and onDestroy.
 */
public class AgreementPage extends Activity implements PlayManager.Callback {

    String TAG                = "AgreementPage";

    /**
     * Defaults to an empty string, but getData overwrites it with getStringExtra, which returns
     * null when the extra is absent. Whatever value results is passed on unchanged in
     * toTargetEvent.
     */
    String emdrRecordId       = "";
    /**
     * Stays empty until getAgreement succeeds, so opening the agreement dialog before then shows
     * blank text.
     */
    String agreement          = "";
    String finishedStr        = "";
    String titleAudioUrl      = "";
    String titleStr           = "";

    Button confirmButton;
    ImageView close;
    TextView showAgreement;
    CheckBox checkBox;
    TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.emdr_agreement_activity);
        // initView must run before getData, because getData writes the title into titleTextView.
        initView();
        getData();
        PlayManager.getInstance(this).registerCallback(this);
        // The request is asynchronous, so the listeners below are attached before the agreement
        // text arrives.
        getAgreement();
        //多选框
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking greys the button and makes it unclickable. Checking restores the
                // normal background and clickability.
                if (isChecked == true){
                    confirmButton.setBackgroundResource(R.drawable.button_background);
                    confirmButton.setClickable(true);

                }else{
                    confirmButton.setBackgroundResource(R.drawable.button_background_gray);
                    confirmButton.setClickable(false);
                }
            }
        });

        showAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreementDialog();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog();
            }
        });

    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        // Only state 3 triggers an action, starting playback. The other listed states just log
        // (error, initialized, started, paused, stopped, cleared), and unlisted states are
        // ignored.
        switch (state) {
            case -1:
                Log.d("tag", "播放出错");
                break;
            case 1:
                Log.d("tag", "初始化成功");
                break;
            case 3:
                PlayManager.getInstance(this).startPlay();
                break;
            case 4:
                Log.d("tag", "开始播放");
                break;
            case 5:
                Log.d("tag", "播放暂停");
                break;
            case 6:
                Log.d("tag", "播放停止");
                break;
            case 8:
                Log.d("tag", "播放器清除");
                break;
            default:
                break;
        }
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void onBackPressed() {
        // Back never finishes the page directly. It goes through the same exit dialog as the close
        // icon.
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destruction paths that did not go through finishActivity, so the singleton
        // PlayManager stops calling back into this activity.
        PlayManager.getInstance(this).unregisterCallback(this);
    }

    //显示具体协议内容
    protected void showAgreementDialog(){
        // Shows the agreement as it stands when the dialog opens. It is not refreshed if the
        // server reply arrives later.
        final Dialog dialog = new Dialog(AgreementPage.this, R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_agreement_dialog);
        TextView agreementText = (TextView) dialog.findViewById(R.id.agreementText);
        ImageView closeDialog = (ImageView) dialog.findViewById(R.id.closeDialog);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        agreementText.setText(agreement);
        dialog.show();
    }

    //退出弹窗
    protected void showExitDialog(){
        final Dialog exitDialog = new Dialog(AgreementPage.this, R.style.Dialog_Fullscreen);
        exitDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout) exitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout) exitDialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView) exitDialog.findViewById(R.id.showText);
        TextView negativeText = (TextView) exitDialog.findViewById(R.id.negativeText);
        TextView positiveText = (TextView) exitDialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");
        // continueButton only closes the dialog and keeps the user on this page.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        // cancelButton is the leaving path: it dismisses the dialog, then releases playback and
        // finishes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finishActivity();

            }
        });

        exitDialog.setCancelable(true);
        exitDialog.show();

    }


    //退出页面的时候把播放释放了
    protected  void finishActivity(){
        PlayManager.getInstance(this).unregisterCallback(this);
        // Stop and release run only while the player is not already released, so repeated exits do
        // not act on a released player.
        if (PlayManager.getInstance(this).isReleased() == false){
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }
        finish();
    }

    //确认弹窗
    protected void showConfirmDialog(){
        // Uses the same layout as the exit dialog but keeps the layout's default texts. Here
        // continueButton proceeds and cancelButton just closes.
        final Dialog confirmDialog = new Dialog(AgreementPage.this, R.style.Dialog_Fullscreen);
        confirmDialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout) confirmDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout) confirmDialog.findViewById(R.id.cancelButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                toTargetEvent();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setCancelable(true);
        confirmDialog.show();

    }

    protected void initView(){
        confirmButton = (Button) findViewById(R.id.confirmButton);
        showAgreement = (TextView) findViewById(R.id.showAgreement);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        // Checked before the listener exists, so the listener does not fire for this initial
        // state. The button keeps the look and clickability defined in the layout.
        checkBox.setChecked(true);
        close = (ImageView) findViewById(R.id.close);
        titleTextView= (TextView) findViewById(R.id.titleTextView);
    }

    protected void getData(){
        Intent intent = getIntent();
        if (intent != null){
            // Each getStringExtra call may return null when the launcher did not supply that
            // extra.
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            finishedStr = intent.getStringExtra("finishedStr");
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");
            // The title is replaced only when a non-empty title was passed. Otherwise the layout's
            // text stays.
            if (titleStr != null && !TextUtils.isEmpty(titleStr)){
                titleTextView.setText(titleStr);
            }
        }
        // Includes a null check because the extra may have been absent.
        if (titleAudioUrl != null && !TextUtils.isEmpty(titleAudioUrl)){

            // The cache name is the URL-safe Base64 of the URL bytes without line breaks. The same
            // URL always maps to the same name, and the name contains no slash. For example, "abc"
            // becomes "YWJj".
            String fileName = Base64.encodeToString(titleAudioUrl.getBytes(),Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil httpFileUtil = new HttpFileUtil();
            DataBaseUtil dataBaseUtil = new DataBaseUtil();
            //存在就直接播放本地的
            if (AppUtils.checkFiles(fileName) && dataBaseUtil.queryMusic(this,fileName) ){
                Log.d(TAG, "播放了本地文件");

                Song song = new Song(new Bundle());
                // The local path is the fixed music folder constant followed by the encoded name.
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + fileName);
                PlayManager.getInstance(this).dispatch(song, TAG);

            }else {
                //文件不存在就在线播放并且下载
                Log.d(TAG, "在线播放");
                // Starts a download under the same encoded name while the song streams directly
                // from the original URL.
                httpFileUtil.downloadFile(this,titleAudioUrl,fileName);
                Bundle songBundle = new Bundle();
                Song song = new Song(songBundle);
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song, TAG);

            }
        }
        // Logs the record id received, which may be null.
        Log.d(TAG, "查看获取到的emdrID" + emdrRecordId);
    }

    protected void getAgreement(){
        // Plain GET to the protocol endpoint with no parameters.
        String url = WebConstant.SERVER_URL + "/emdr/protocol";
        // The progress indicator is dismissed in both the failure and success callbacks.
        NetworkProgress.show(this);
        AppUtils.newHttpClient().get(url, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure only the indicator is dismissed, and agreement keeps its previous
                // value.
                NetworkProgress.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看返回的信息" + responseString);
                NetworkProgress.dismiss();
                // The body is parsed with Gson. The agreement is stored only when the response
                // code equals the server success constant, and any other code leaves it unchanged.
                StringResponse response = AppUtils.newGson().fromJson(responseString, StringResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(response.code)) {
                    agreement = response.data;
                }
            }
        });
    }

    protected void toTargetEvent(){
        // Passes the record id and a field marker of "targetEvent" to RecordPage.
        Intent intent = new Intent(AgreementPage.this,RecordPage.class);
        intent.putExtra("emdrRecordId",emdrRecordId);
        intent.putExtra("filedValue","targetEvent");
        startActivity(intent);
        // Called after startActivity so that playback is released and this page is removed from
        // the back stack. Returning from RecordPage therefore does not come back here.
        finishActivity();
    }
}
