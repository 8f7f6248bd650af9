/*
 * Shows the cognition-statement groups the server returns for one EMDR record, plays a spoken
 * title, and saves the label the user taps back to that record before opening the next step.
 * onCreate runs initView, then getData, then getCognition. getData reads the intent extras, sets
 * the title and starts the audio, either from a cached file or by streaming and downloading it, or
 * it asks the server for the title and audio first. getCognition inflates one card per group, and
 * tapping any label calls updateEMDRMessage, which posts the choice and routes on fromImplantation
 * and filedValue. finishActivity stops and releases the player before closing, and both dialogs
 * and the back key lead there.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.constant.WebResult;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.emdr.component.LineBreakLayout;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PlayManager.Callback so the player can report state changes through
 * onPlayStateChanged. The callback is registered in onCreate and unregistered in both
 * finishActivity and onDestroy.
 */
public class CognitionPage extends Activity implements PlayManager.Callback {
    LineBreakLayout shortLayout ;
    LinearLayout scrollArea;
    ImageView close;

    /**
     * Identifies the record being filled in. It is sent with every request here and is passed on
     * to whichever activity opens next.
     */
    String emdrRecordId = "";
    TextView titleTextView;
    /**
     * Names the record column this page edits, either "badCognition" or "goodCognition" once
     * getData has applied its default. It is also sent as the title type when the title audio is
     * fetched.
     */
    String filedValue = "";

    String TAG = "CognitionPage";


    /**
     * These four lists run in parallel and are indexed by card position, so entry i of each one
     * styles card i. getData fills them, which it must do before the getCognition response draws
     * cards.
     */
    List<Integer> selectedColors = new ArrayList<>();
    List<Integer> unSelectedColors = new ArrayList<>();
    List<Integer> backgrounds = new ArrayList<>();
    List<Integer> layoutBackgrounds = new ArrayList<>();
    // 从植入进来
    boolean fromImplantation = false;

    // 语音相关
    String titleAudioUrl = "";
    /**
     * When it is not empty, this title from the intent replaces the default heading text.
     */
    String titleStr = "";
    /**
     * Holds the most recent Song handed to PlayManager, and is replaced each time the title audio
     * is resolved.
     */
    Song song;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 防止锁屏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The content view must be set before initView, because that method looks up views in this
        // layout.
        setContentView(R.layout.emdr_cognition_activity);


        // initView has to run before getData, because getData writes to titleTextView.
        initView();
        // getData runs before getCognition, which sends emdrRecordId in its request and styles its
        // cards from the colour lists that getData fills.
        getData();
        PlayManager.getInstance(this).registerCallback(this);

        getCognition();



        // The close icon opens the same confirm dialog as the back key, so neither one leaves the
        // page without asking.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });


    }

    protected void getShort() {

        shortLayout.getSelectedLabels();
    }


    /**
     * Looks up only the three views this class uses directly. close must be bound here, before
     * onCreate attaches its click listener.
     */
    protected void initView() {
        scrollArea = findViewById(R.id.scrollArea);
        titleTextView = findViewById(R.id.titleText);
        close = findViewById(R.id.close);
    }

    /**
     * With a null intent, the fields keep their defaults: empty strings and false. getStringExtra
     * returns null for an absent key, so each String field read here can become null, and the
     * checks below use TextUtils.isEmpty or an explicit null test for that reason.
     */
    protected void getData() {
        Intent intent = getIntent();

        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            filedValue = intent.getStringExtra("filedValue");
            fromImplantation = intent.getBooleanExtra("fromImplantation",false);

            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
            titleStr = intent.getStringExtra("titleStr");


        }




        // Sets an initial heading for the mode. It may later be replaced by titleStr below, or by
        // the server's title in getTitleAudioUrl.
        if(fromImplantation){
            titleTextView.setText(FiledValue.getText("goodCognition"));
        } else {
            if("badCognition".equals(filedValue)){
                titleTextView.setText(FiledValue.getText(filedValue));
            } else {
                titleTextView.setText(FiledValue.getText(filedValue));
            }
        }

        // Fills in a missing column so that later requests always send a concrete value. For
        // example, fromImplantation=true with no filedValue extra gives "goodCognition".
        if(TextUtils.isEmpty(filedValue)){
            if(fromImplantation){
                filedValue = "goodCognition";
            } else {
                filedValue = "badCognition";
            }
        }

        Log.d(TAG, "看看有没有titleAudioURL=" + titleAudioUrl +
                "titleStr =" + titleStr);

        // 设计语音播放
        if (titleAudioUrl == null || TextUtils.isEmpty(titleAudioUrl)) {
            getTitleAudioUrl();
        } else {


            // The Base64 of the URL is the local file name and the database key, so the check,
            // the download and the path must all use this same encoding to match.
            String encodedString = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

            HttpFileUtil fileUtil = new HttpFileUtil();
            DataBaseUtil dbUtil = new DataBaseUtil();

            // 先判断本地文件存不存在
            if (AppUtils.checkFiles(encodedString) && dbUtil.queryMusic(this, encodedString)) {

                Log.d(TAG, "播放了本地文件");
                song = new Song(new Bundle());
                // The local path joins the music directory with the encoded name, which is the
                // same name that downloadFile writes to.
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + encodedString);
                PlayManager.getInstance(this).dispatch(song, TAG);
            } else {
                Log.d(TAG, "在线播放");
                // 下载本地文件
                fileUtil.downloadFile(this, titleAudioUrl, encodedString);

                song = new Song(new Bundle());
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(this).dispatch(song, TAG);

            }
        }



        // 设置title
        if (titleStr != null && !TextUtils.isEmpty(titleStr)) {
            titleTextView.setText(titleStr);
        }



        // Each list holds four entries in the order blue, green, purple, yellow, so a response
        // with more than four groups has no style for index 4 and above.
        selectedColors.add(getResources().getColor(R.color.emdrBlueText));
        selectedColors.add(getResources().getColor(R.color.emdrGreenText));
        selectedColors.add(getResources().getColor(R.color.emdrPurpleText));
        selectedColors.add(getResources().getColor(R.color.emdrYellowText));


        // The unselected colour is white in every one of the four slots.
        unSelectedColors.add(getResources().getColor(R.color.White));
        unSelectedColors.add(getResources().getColor(R.color.White));
        unSelectedColors.add(getResources().getColor(R.color.White));
        unSelectedColors.add(getResources().getColor(R.color.White));
        backgrounds.add(R.drawable.emdr_lable_blue_bg);
        backgrounds.add(R.drawable.emdr_label_green_bg);
        backgrounds.add(R.drawable.emdr_label_purple_bg);
        backgrounds.add(R.drawable.emdr_label_yellow_bg);
        layoutBackgrounds.add(R.drawable.shortcomings_background);
        layoutBackgrounds.add(R.drawable.responsibility_background);
        layoutBackgrounds.add(R.drawable.safety_background);
        layoutBackgrounds.add(R.drawable.control_background);
    }

    /**
     * Sends a GET to /cognition/list with emdrRecordId while the progress spinner is shown. On
     * failure it shows a toast and the error dialog, whose retry calls this method again. On
     * success it appends one inflated card per group to scrollArea.
     */
    protected void getCognition() {
        NetworkProgress.show(this);
        String url = WebConstant.SERVER_URL + "/cognition/list";
        Log.d(TAG, "查看访问的地址" + url);
        RequestParams requestParams = new RequestParams();
        requestParams.add("emdrRecordId", emdrRecordId);


        AppUtils.newHttpClient().get(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                NetworkProgress.dismiss();
                AppUtils.Toast(CognitionPage.this, WebConstant.NETWORK_ERROR);
                Log.d(TAG, "查看看返回的信息" + responseString);
                showErrorDialog();


            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                Log.d(TAG, "chakakn 返回的认知列表" + responseString);
                WebResult webResult = AppUtils.newGson().fromJson(responseString, WebResult.class);
                // If the code is anything other than success, the spinner is already gone, nothing
                // is drawn and no message appears.
                if (WebConstant.SERVER_SUCCESS.equals(webResult.code)) {

                    Log.d(TAG, "查看有没有fieValue" + filedValue );
                    // Implantation mode reads GoodCognition. Otherwise "badCognition" reads
                    // BadCognition, and any other value, such as "goodCognition", falls through to
                    // GoodCognition.
                    if(fromImplantation){
                        for (int i = 0; i < webResult.data.GoodCognition.size(); i++) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT);


                            // The card is inflated with a null parent, so the XML root's layout_
                            // attributes are not applied. The lp set further down supplies the
                            // card's size instead.
                            View cognitionCompent = LayoutInflater.from(CognitionPage.this).inflate(R.layout.emdr_cognition_component, null);

                            TextView cognitionTitle = cognitionCompent.findViewById(R.id.cognitionTitle);
                            LineBreakLayout lineBreakLayout = cognitionCompent.findViewById(R.id.cognitionLayout);
                            RelativeLayout backBoard = cognitionCompent.findViewById(R.id.backBoard);
                            cognitionTitle.setText(webResult.data.GoodCognition.get(i).getTitle());

                            List<String> content = webResult.data.GoodCognition.get(i).getContent();



                            Log.d(TAG, "查看放进去的列表" + AppUtils.newGson().toJson(content));

                            // Card i gets entry i of every style list. For example, i=2 gives
                            // purple selected text, white unselected text, the purple label
                            // background and safety_background on the board.
                            lineBreakLayout.setLabels(
                                    content, false,
                                    selectedColors.get(i),
                                    unSelectedColors.get(i),
                                    backgrounds.get(i)
                            );
                            // The board behind each card takes the i-th layout background:
                            // shortcomings, responsibility, safety, then control.
                            backBoard.setBackgroundResource(layoutBackgrounds.get(i));

                            // 选到了标签, 直接进入下一步
                            lineBreakLayout.setLabelClickListener(new LineBreakLayout.chooseLabelListener() {
                                @Override
                                public void chooseLabel(String label) {
                                    updateEMDRMessage(label);
                                }
                            });


                            cognitionCompent.setLayoutParams(lp);
                            scrollArea.addView(cognitionCompent);

                        }
                    }   else if("badCognition".equals(filedValue)) {

                        // This branch builds the same cards as the one above, but reads the
                        // BadCognition list.
                        for (int i = 0; i < webResult.data.BadCognition.size(); i++) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT);


                            View cognitionCompent = LayoutInflater.from(CognitionPage.this).inflate(R.layout.emdr_cognition_component, null);

                            TextView cognitionTitle = cognitionCompent.findViewById(R.id.cognitionTitle);
                            LineBreakLayout lineBreakLayout = cognitionCompent.findViewById(R.id.cognitionLayout);
                            RelativeLayout backBoard = cognitionCompent.findViewById(R.id.backBoard);
                            cognitionTitle.setText(webResult.data.BadCognition.get(i).getTitle());

                            List<String> content = webResult.data.BadCognition.get(i).getContent();



                            Log.d(TAG, "查看放进去的列表" + AppUtils.newGson().toJson(content));

                            lineBreakLayout.setLabels(
                                    content, false,
                                    selectedColors.get(i),
                                    unSelectedColors.get(i),
                                    backgrounds.get(i)
                            );
                            backBoard.setBackgroundResource(layoutBackgrounds.get(i));

                            // 选到了标签, 直接进入下一步
                            lineBreakLayout.setLabelClickListener(new LineBreakLayout.chooseLabelListener() {
                                @Override
                                public void chooseLabel(String label) {
                                    updateEMDRMessage(label);
                                }
                            });


                            cognitionCompent.setLayoutParams(lp);
                            scrollArea.addView(cognitionCompent);

                        }

                    } else {


                        // The fallback branch reads GoodCognition, so a launch with filedValue
                        // "goodCognition" and fromImplantation false draws the same groups as
                        // implantation mode.
                        for (int i = 0; i < webResult.data.GoodCognition.size(); i++) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT);


                            View cognitionCompent = LayoutInflater.from(CognitionPage.this).inflate(R.layout.emdr_cognition_component, null);

                            TextView cognitionTitle = cognitionCompent.findViewById(R.id.cognitionTitle);
                            LineBreakLayout lineBreakLayout = cognitionCompent.findViewById(R.id.cognitionLayout);
                            RelativeLayout backBoard = cognitionCompent.findViewById(R.id.backBoard);
                            cognitionTitle.setText(webResult.data.GoodCognition.get(i).getTitle());

                            List<String> content = webResult.data.GoodCognition.get(i).getContent();



                            Log.d(TAG, "查看放进去的列表" + AppUtils.newGson().toJson(content));

                            lineBreakLayout.setLabels(
                                    content, false,
                                    selectedColors.get(i),
                                    unSelectedColors.get(i),
                                    backgrounds.get(i)
                            );
                            backBoard.setBackgroundResource(layoutBackgrounds.get(i));

                            // 选到了标签, 直接进入下一步
                            lineBreakLayout.setLabelClickListener(new LineBreakLayout.chooseLabelListener() {
                                @Override
                                public void chooseLabel(String label) {
                                    updateEMDRMessage(label);
                                }
                            });


                            cognitionCompent.setLayoutParams(lp);
                            scrollArea.addView(cognitionCompent);

                        }
                    }
                }


            }
        });
    }

    /**
     * Posts col, emdrRecordId and the tapped label as value to /updateEMDRRecord. The next
     * screen's title and audio URL come from the response and are passed on as extras, so that
     * screen can start its audio without a lookup of its own.
     */
    protected void updateEMDRMessage(String content) {

        if(fromImplantation){
            String url = WebConstant.SERVER_URL + "/updateEMDRRecord";
            RequestParams requestParams = new RequestParams();

            // In implantation mode the column is fixed to "goodCognition", whatever filedValue
            // holds.
            requestParams.add("col","goodCognition");

            requestParams.add("emdrRecordId", emdrRecordId);
            // 用户点进来的值
            requestParams.add("value", content);

            Log.d(TAG, "查看emdrId" + emdrRecordId + "col= " + filedValue);
            // The spinner shown here is dismissed in both the failure and the success callback.
            NetworkProgress.show(this);

            AppUtils.newHttpClient().post(url, requestParams, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d(TAG, "查看有没有返回信息" + responseString);
                    NetworkProgress.dismiss();
                    Toast.makeText(CognitionPage.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    NetworkProgress.dismiss();
                    Log.d(TAG, "查看啊fanhuixinxi " + responseString);
                    ServerResponse webResult = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                    // On any code other than success, the server's msg is shown and the page stays
                    // open, so the user can tap a label again.
                    if (webResult.code.equals(WebConstant.SERVER_SUCCESS)) {

                        // 看看启示什么页面啊

                        Intent intent = new Intent(CognitionPage.this, ConfirmGoodCognitionLevel.class);

                        intent.putExtra("emdrRecordId", emdrRecordId);
                        intent.putExtra("titleAudioUrl", webResult.data.titleAudioUrl);
                        intent.putExtra("titleStr", webResult.data.titleStr);

                        Log.d(TAG, "查看传过去的id" + emdrRecordId);
                        CognitionPage.this.startActivity(intent);


                        // Called after startActivity so the next screen is already queued when
                        // this page stops and releases its player and finishes.
                        finishActivity();

                    } else {
                        AppUtils.Toast(CognitionPage.this, "" + webResult.msg);
                    }


                }
            });


        } else {

            String url = WebConstant.SERVER_URL + "/updateEMDRRecord";
            RequestParams requestParams = new RequestParams();

            // Outside implantation mode, the column written is whichever cognition this page is
            // showing.
            requestParams.add("col", filedValue);

            requestParams.add("emdrRecordId", emdrRecordId);
            // 用户点进来的值
            requestParams.add("value", content);

            Log.d(TAG, "查看emdrId" + emdrRecordId + "col= " + filedValue);
            NetworkProgress.show(this);

            AppUtils.newHttpClient().post(url, requestParams, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d(TAG, "查看有没有返回信息" + responseString);
                    NetworkProgress.dismiss();
                    Toast.makeText(CognitionPage.this, WebConstant.NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    NetworkProgress.dismiss();
                    Log.d(TAG, "查看啊fanhuixinxi " + responseString);
                    ServerResponse webResult = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                    if (webResult.code.equals(WebConstant.SERVER_SUCCESS)) {

                        // 看看启示什么页面啊
                        if (filedValue.equals("badCognition")) {
                            Intent intent = new Intent(CognitionPage.this, CognitionPage.class);

                            intent.putExtra("emdrRecordId", emdrRecordId);
                            // fromImplantation is not passed, so the new page reads it as false
                            // and takes the filedValue path.
                            intent.putExtra("filedValue", "goodCognition");
                            intent.putExtra("titleAudioUrl", webResult.data.titleAudioUrl);
                            intent.putExtra("titleStr", webResult.data.titleStr);

                            CognitionPage.this.startActivity(intent);
                            finishActivity();

                        } else {
                            Intent intent = new Intent(CognitionPage.this, LevelPickerActivity.class);

                            intent.putExtra("emdrRecordId", emdrRecordId);
                            intent.putExtra("filedValue", "goodLevel");

                            intent.putExtra("titleAudioUrl", webResult.data.titleAudioUrl);
                            intent.putExtra("titleStr", webResult.data.titleStr);

                            CognitionPage.this.startActivity(intent);
                            finishActivity();

                        }
                    } else {
                        AppUtils.Toast(CognitionPage.this, "" + webResult.msg);
                    }


                }
            });

        }


    }

    /**
     * Back does not close the page directly. It routes through the same confirm dialog as the
     * close icon.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * In this dialog, continueButton carries the "继续练习" text and only dismisses. cancelButton
     * carries "我想退出" and closes the page through finishActivity.
     */
    protected void showExitDialog() {


        Dialog exitDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        exitDialog.setContentView(R.layout.emdr_confirm_dialog);

        RelativeLayout continueButton = exitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = exitDialog.findViewById(R.id.cancelButton);

        TextView showText = exitDialog.findViewById(R.id.showText);
        TextView negativeText = exitDialog.findViewById(R.id.negativeText);
        TextView positiveText = exitDialog.findViewById(R.id.positiveText);


        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        positiveText.setText("继续练习");


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
                CognitionPage.this.finishActivity();


            }
        });
        // Because the dialog is cancelable, back or an outside tap dismisses it, which has the
        // same effect as continuing.
        exitDialog.setCancelable(true);
        exitDialog.show();


    }

    /**
     * The callback is unregistered first, so stopping the player does not report back into this
     * page. The isReleased check means stop and release run only while the player is still live,
     * and finish closes the page last.
     */
    protected void finishActivity() {
        PlayManager.getInstance(this).unregisterCallback(this);
        if (!PlayManager.getInstance(this).isReleased()) {
            PlayManager.getInstance(this).stop();
            PlayManager.getInstance(this).release();
        }

        finish();
    }

    /**
     * Unregisters again here to cover ways of ending the page that do not pass through
     * finishActivity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayManager.getInstance(this).unregisterCallback(this);
    }

    /**
     * Reuses the confirm layout with error text. Because it is not cancelable, the user has to
     * choose either retry or exit.
     */
    protected void showErrorDialog() {


        Dialog exitDialog = new Dialog(this, R.style.Dialog_Fullscreen);
        exitDialog.setContentView(R.layout.emdr_confirm_dialog);

        RelativeLayout continueButton = exitDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = exitDialog.findViewById(R.id.cancelButton);

        TextView titleText = exitDialog.findViewById(R.id.titleTextView);

        TextView showText = exitDialog.findViewById(R.id.showText);
        TextView negativeText = exitDialog.findViewById(R.id.negativeText);
        TextView positiveText = exitDialog.findViewById(R.id.positiveText);

        titleText.setText("网络异常");
        showText.setText("网络不给力，检查网络再试试。");
        negativeText.setText("退出练习");
        positiveText.setText("重新加载");


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry shows its own spinner through getCognition, then closes this dialog.
                getCognition();
                exitDialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
                CognitionPage.this.finishActivity();


            }
        });
        exitDialog.setCancelable(false);
        exitDialog.show();


    }

    /**
     * Sends a GET to /emdr/title/str with titleType and emdrRecordId. It runs after getData's
     * default, so titleType is the resolved column. On failure it only logs, so the page keeps the
     * FiledValue heading and plays no audio.
     */
    protected void getTitleAudioUrl() {
        String url = WebConstant.SERVER_URL + "/emdr/title/str";

        RequestParams requestParams = new RequestParams();
        requestParams.add("titleType", filedValue);
        requestParams.add("emdrRecordId", emdrRecordId);

        Log.d(TAG, "看看走没走获取方法" + filedValue);

        AppUtils.newHttpClient().get(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "获取引导音频失败" + responseString);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看获取引导页的返回" + responseString);
                ServerResponse serverResponse = AppUtils.newGson().fromJson(responseString, ServerResponse.class);
                if (WebConstant.SERVER_SUCCESS.equals(serverResponse.code)) {

                    // 设置title
                    String titleStr = serverResponse.data.getTitleStr();
                    titleTextView.setText(titleStr);

                    // 设计语音播放
                        titleAudioUrl = serverResponse.data.getTitleAudioUrl();

                        // Same file-name rule as in getData: the Base64 of the URL, URL-safe and
                        // unwrapped.
                        String encodedString = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

                        HttpFileUtil fileUtil = new HttpFileUtil();
                        DataBaseUtil dbUtil = new DataBaseUtil();

                        // 先判断本地文件存不存在
                        if (AppUtils.checkFiles(encodedString) && dbUtil.queryMusic(CognitionPage.this, encodedString)) {

                            Log.d(TAG, "播放了本地文件");
                            song = new Song(new Bundle());
                            song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + encodedString);
                            PlayManager.getInstance(CognitionPage.this).dispatch(song, TAG);

                        } else {

                            Log.d(TAG, "在线播放");
                            // 下载本地文件
                            fileUtil.downloadFile(CognitionPage.this, titleAudioUrl, encodedString);


                            song = new Song(new Bundle());
                            song.setPath(titleAudioUrl);
                            PlayManager.getInstance(CognitionPage.this).dispatch(song, TAG);

                        }


                }
            }
        });

    }

    /**
     * No action is taken when the player shuts down.
     */
    @Override
    public void onShutdown() {

    }

    /**
     * Only state 3 does anything: it calls startPlay, so a dispatched song starts playing once the
     * manager reports that state. States -1, 4 and 8 only log, and every other state is ignored.
     */
    @Override
    public void onPlayStateChanged(int state, Song song) {
        // 根据状态确定

        switch (state) {
            case -1:
                Log.d("tag", "播放出错");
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
            default:
                break;
        }

    }
}
