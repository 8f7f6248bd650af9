/*
 * Shows one two-choice question of a stability questionnaire, plays its spoken prompt, and moves
 * on to whichever page the server names after an answer. A page opened with firstQuestion true
 * fetches its question in getQuestion; otherwise it renders the StableQuestion serialized into the
 * intent. Each yes or no tap goes to getNextQuestion, which posts the answer to the same endpoint.
 * From the reply's code and flags it opens RecordPage, StablePage, LinkRecord, AgreementPage or a
 * fresh QuestionPage, then closes this one. Audio goes through the shared PlayManager singleton,
 * which this page registers with in onCreate and stops and releases in finishActivity.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.constant.WebResult;
import com.valtaria.dataBase.DataBaseUtil;
import com.valtaria.musicPlayer.manager.PlayManager;
import com.valtaria.musicPlayer.model.Song;
import com.valtaria.stable.constant.StableQuestion;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpFileUtil;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class QuestionPage extends Activity implements PlayManager.Callback {
    /**
     * Used for log lines and also passed as the second argument to every PlayManager.dispatch call
     * on this page.
     */
    String TAG = "EMDRQuestionPage";
    /**
     * The question currently on screen. Its options list labels the two buttons and supplies the
     * submitted values. It is set from the intent or replaced by getQuestion's reply.
     */
    StableQuestion emdrQuestion;
    /**
     * Taken from the intent and sent with every request and to every page opened next, so all of
     * them refer to the same record.
     */
    String emdrRecordId;
    TextView question;
    Button yes;
    Button no;
    /**
     * Stays false until emdrQuestion has been rendered, and both buttons ignore taps while it is
     * false, so a first-question page cannot submit before getQuestion succeeds.
     */
    boolean hasValue = false;
    String titleNo = "";
    // 标志是不是第一次 用于判断开始的时候的两个问题
    boolean firstQuestion = true;
    ImageView close;//关闭页面按钮
    String titleAudioUrl = "";//接收传过来的题目音频地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is visible, so the screen does not sleep during a
        // spoken prompt or while the user thinks.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.stable_question_activity);
        initView();
        // Registering before any dispatch below lets the prepared state reach onPlayStateChanged,
        // the only place playback is actually started.
        PlayManager.getInstance(QuestionPage.this).registerCallback(QuestionPage.this);
        Intent intent = getIntent();
        if (intent != null) {
            emdrRecordId = intent.getStringExtra("emdrRecordId");
            firstQuestion = intent.getBooleanExtra("firstQuestion", false);
            String stabilityJsonPo = intent.getStringExtra("stabilityJsonPo");
            // A missing extra gives a null string, which Gson turns into a null question. That
            // case only works on a first-question page, where getQuestion supplies the question
            // instead.
            emdrQuestion = AppUtils.newGson().fromJson(stabilityJsonPo, StableQuestion.class);
            titleAudioUrl = intent.getStringExtra("titleAudioUrl");
        }
        Log.d(TAG, "查看获取到的titleURL" + titleAudioUrl);
        // The prompt is played only when a URL was passed in. A missing or empty URL leaves the
        // page silent without affecting the question flow.
        if (titleAudioUrl != null && !TextUtils.isEmpty(titleAudioUrl)) {
            Log.d(TAG, "查看有没有进这个方法");

            //判断是在线还是离线播放
            String encodeFileName = Base64.encodeToString(titleAudioUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            HttpFileUtil mHttpFileUtil = new HttpFileUtil();
            DataBaseUtil database =new DataBaseUtil();
            // Local playback needs both the file check and the database record for this name. If
            // either fails, the code starts downloadFile under that name and streams the remote
            // URL at the same time.
            if (AppUtils.checkFiles(encodeFileName) && database.queryMusic(QuestionPage.this, encodeFileName)) {
                //存在，判断完成
                //播放本地音频
                Log.d(TAG, "播放了本地文件");
                // The Song starts from an empty Bundle and carries only a path. Dispatch hands it
                // to the player, and sound starts only once state 3 arrives in onPlayStateChanged.
                Song song = new Song(new Bundle());
                song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + encodeFileName);
                PlayManager.getInstance(QuestionPage.this).dispatch(song, TAG);
            } else {
                //播放线上的并且进行文件的创建
                Log.d(TAG, "在线播放");
                mHttpFileUtil.downloadFile(QuestionPage.this, titleAudioUrl, encodeFileName);
                Bundle b = new Bundle();
                Song song = new Song(b);
                song.setPath(titleAudioUrl);
                PlayManager.getInstance(QuestionPage.this).dispatch(song, TAG);
            }
        }

        // Chooses between fetching the first question from the server and rendering the one passed
        // in, which must then be non-null.
        if (firstQuestion == true) {
            // 去获取第一个问题
            getQuestion();
        } else {
            question.setText(emdrQuestion.getQuestion());
            // Option 0 labels the yes button and option 1 the no button, so the question must
            // carry at least two options.
            yes.setText(emdrQuestion.options.get(0).getText());
            no.setText(emdrQuestion.options.get(1).getText());
            hasValue = true;
        }
        // Each button submits its option's value, not its label text, as the answer.
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasValue == true) {
                    String answer = emdrQuestion.options.get(0).getValue();
                    getNextQuestion(answer);
                }
            }
        });
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasValue == true) {
                    String answer = emdrQuestion.options.get(1).getValue();
                    getNextQuestion(answer);
                }
            }
        });

        // The close icon and the back key open the same confirm dialog, so neither leaves the page
        // without confirmation.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

    }

    /**
     * Tears down the shared player, then ends the page. The callback is unregistered first so no
     * further play states reach this page. Stop and release run only when the player is not
     * already released. Every exit from the dialogs, and every navigation in getNextQuestion, ends
     * through here.
     */
    protected void finishActivity(){
        PlayManager.getInstance(QuestionPage.this).unregisterCallback(QuestionPage.this);
        if (PlayManager.getInstance(QuestionPage.this).isReleased() == false) {
            PlayManager.getInstance(QuestionPage.this).stop();
            PlayManager.getInstance(QuestionPage.this).release();
        }
        finish();
    }
    /**
     * 初始化控件
     */
    protected void initView() {
        // Must run after setContentView, because findViewById searches that layout. onCreate calls
        // it before any of these fields is touched.
        question = (TextView) findViewById(R.id.question);
        yes = (Button) findViewById(R.id.positiveButton);
        no = (Button) findViewById(R.id.negativeButton);
        close = (ImageView) findViewById(R.id.close);
    }

    /**
     * 获取问题的方法
     */
    protected void getQuestion() {//第一次获取问题执行的方法
        // Posts only the record id to the stability endpoint. getNextQuestion uses the same path
        // but adds the shown question and the chosen answer.
        String url = WebConstant.SERVER_URL + "/emdr/stability";
        RequestParams rp = new RequestParams();
        rp.add("emdrRecordId", emdrRecordId);
        // The request is asynchronous. The handler is created on the main thread, so its callbacks
        // run there and may update views directly.
        AppUtils.newHttpClient().post(url, rp, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // No progress indicator was shown here, so there is nothing to dismiss. The error
                // dialog's retry button calls this method again.
                AppUtils.Toast(QuestionPage.this, WebConstant.NETWORK_ERROR);
                showErrorDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看得到的问题" + responseString);
                WebResult result = AppUtils.newGson().fromJson(responseString, WebResult.class);
                // Only a success code fills in the page and sets hasValue. Any other code shows
                // the server message and leaves the buttons inert.
                if (result.code.equals(WebConstant.SERVER_SUCCESS)) {
                    emdrQuestion = result.data.stabilityJsonPo;
                    question.setText(emdrQuestion.getQuestion());
                    yes.setText(emdrQuestion.options.get(0).getText());
                    no.setText(emdrQuestion.options.get(1).getText());
                    hasValue = true;

                    // Plays the fetched question's own prompt, using the same local-or-stream rule
                    // as onCreate.
                    if (!TextUtils.isEmpty(emdrQuestion.getTitleAudioUrl())) {
                        //此处对音频文件进行操作
                        Log.d(TAG, "查看播放的音乐的url" + emdrQuestion.getTitleAudioUrl());
                        String fileName = Base64.encodeToString(emdrQuestion.getTitleAudioUrl().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                        HttpFileUtil mHttpFileUtil = new HttpFileUtil();
                        DataBaseUtil database = new DataBaseUtil();
                        if (AppUtils.checkFiles(fileName) && database.queryMusic(QuestionPage.this, fileName)) {
                            //存在，判断完成
                            //播放本地音频
                            Log.d(TAG, "播放了本地文件");
                            Song song = new Song(new Bundle());
                            song.setPath(WebConstant.LOCAL_MUSIC_FILE_PATH + fileName);
                            PlayManager.getInstance(QuestionPage.this).dispatch(song, TAG);
                        } else {
                            //播放线上的并且进行文件的创建
                            Log.d(TAG, "在线播放");
                            mHttpFileUtil.downloadFile(QuestionPage.this, emdrQuestion.getTitleAudioUrl(), fileName);
                            Bundle b = new Bundle();
                            Song song = new Song(b);
                            song.setPath(emdrQuestion.getTitleAudioUrl());
                            PlayManager.getInstance(QuestionPage.this).dispatch(song, TAG);
                        }
                    }
                } else {
                    AppUtils.Toast(QuestionPage.this, result.msg);
                }

            }
        });
    }


    /**
     * 提交答案并获取下一个问题的方法
     */
    protected void getNextQuestion(String answer) {
        // Stops the current prompt before submitting, so it does not keep playing while the next
        // page opens.
        if (PlayManager.getInstance(QuestionPage.this).isPlaying()) {
            PlayManager.getInstance(QuestionPage.this).stop();
        }
        // Sends the shown question's text and number together with the chosen option value, so the
        // server can record the answer and pick what follows.
        RequestParams rp = new RequestParams();
        rp.add("title", emdrQuestion.getQuestion());
        rp.add("titleNo", emdrQuestion.getTitleNo());
        rp.add("answer", answer);
        rp.add("emdrRecordId", emdrRecordId);
        String url = WebConstant.SERVER_URL + "/emdr/stability";
        // The progress indicator stays up until one of the two callbacks dismisses it.
        NetworkProgress.show(QuestionPage.this, "网络访问中");
        AppUtils.newHttpClient().post(url, rp, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // After a failure the page keeps the same question, so another tap resends the
                // answer.
                NetworkProgress.dismiss();
                AppUtils.Toast(QuestionPage.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看返回信息" + responseString);
                NetworkProgress.dismiss();
                WebResult result = AppUtils.newGson().fromJson(responseString, WebResult.class);
                // These logs come before the code check, and an error reply may carry no data
                // object.
                Log.d(TAG, "查看这个题的类型" + emdrQuestion.getCategory() + "audioFlag=" + (result.data == null ? null : result.data.audioFlag));
                Log.d(TAG, "服务器的返回= " + responseString);
                Log.d(TAG, "查看服务器的异常结束标志" + (result.data == null ? null : result.data.abnormalFinished));
                // Putting the constant on the left means a null code falls through to the error
                // toast instead of throwing.
                if (WebConstant.SERVER_SUCCESS.equals(result.code)) {
                    // The checks run in a fixed order: abnormal finish first, then the music flag,
                    // then the next question's type. Each branch opens its page and closes this
                    // one. For example, a success reply whose audioFlag equals LISTEN_MUSIC and
                    // whose next question is of type blank opens StablePage, not LinkRecord,
                    // because the music check comes first.
                    if (WebConstant.EMDR_FINISH_FLAG.equals(result.data.abnormalFinished)) {
                        // 标志异常结束 准备去事件录入页 输入结束后的感受
                        Log.d(TAG, "查看服务器的异常结束标志对不对" + result.data.abnormalFinished + "111111");
                        // 按问题类型区分跳转
                        if ("LIFE".equals(emdrQuestion.getCategory())) {
                            Intent intent = new Intent(QuestionPage.this, RecordPage.class);
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            intent.putExtra("filedValue", "endFeel");
                            intent.putExtra("isAbNormal", true);
                            intent.putExtra("abNormalType", "LIFE");
                            intent.putExtra("conclusionText", "您目前处理日常生活的能力较低，不适合进行下一步的事件加工，建议每日保证饮食、睡眠、锻炼生命基本需求，在此基础上逐步建立处理日常生活事物的行为，必要时向精神专科医师求助。");
                            startActivity(intent);
                            finishActivity();
                        } else {
                            Intent intent = new Intent(QuestionPage.this, RecordPage.class);
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            intent.putExtra("filedValue", "endFeel");
                            intent.putExtra("isAbNormal", true);
                            startActivity(intent);
                            finishActivity();
                        }
                        return;
                    }
                    //这是稳定阶段的听音乐的入口点的判断
                    if (WebConstant.LISTEN_MUSIC.equals(result.data.audioFlag)) {
                        Log.d(TAG, "需要听音乐");
                        if ("LIFE".equals(emdrQuestion.getCategory())) {
                            Intent intent = new Intent(QuestionPage.this, RecordPage.class);
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            intent.putExtra("filedValue", "endFeel");
                            intent.putExtra("isAbNormal", true);
                            intent.putExtra("abNormalType", "LIFE");
                            intent.putExtra("conclusionText", "你目前处理日常生活的能力较低，不适合进行下一步的事件加工，建议每日保证饮食、睡眠、锻炼生命基本需求，在此基础上逐步建立处理日常生活事物的行为，必要时向精神专科医师求助。");
                            startActivity(intent);
                            finishActivity();
                        } else {
                            Intent intent = new Intent(QuestionPage.this, StablePage.class);
                            intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                            intent.putExtra("toResultPage", false);
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            // This mediaUrl comes from the question just answered, whereas the
                            // other branches take it from result.data.mediaUrl.
                            intent.putExtra("mediaUrl", emdrQuestion.getMediaUrl());
                            intent.putExtra("titleAudioUrl", result.data.stabilityJsonPo.getTitleAudioUrl());
                            intent.putExtra("questionType", result.data.stabilityJsonPo.getQuestionType());
                            startActivity(intent);
                            finishActivity();
                        }
                        return;
                    }
                    // Success replies that reach this point are routed by the next question's
                    // type: "blank" goes to LinkRecord, and every other type opens a new
                    // QuestionPage.
                    if (result.data.stabilityJsonPo.getQuestionType().equals("blank")) {
                        Intent intent = new Intent(QuestionPage.this, LinkRecord.class);
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        intent.putExtra("titleAudioUrl", result.data.stabilityJsonPo.getTitleAudioUrl());
                        startActivity(intent);
                        finishActivity();
                    } else {
                        Log.d(TAG, "走了第2个方法");
                        // No firstQuestion extra is sent, so the new page defaults it to false and
                        // renders the serialized question instead of fetching one.
                        Intent intent = new Intent(QuestionPage.this, QuestionPage.class);
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                        intent.putExtra("mediaUrl", result.data.mediaUrl);
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        intent.putExtra("titleAudioUrl", result.data.stabilityJsonPo.getTitleAudioUrl());
                        intent.putExtra("toResultPage", false);
                        startActivity(intent);
                        finishActivity();
                    }
                } else if (result.code.equals("1")) {
                    // With the music flag, LIFE goes to RecordPage and any other category to
                    // StablePage.
                    if (WebConstant.LISTEN_MUSIC.equals(result.data.audioFlag)) {
                        if ("LIFE".equals(emdrQuestion.getCategory())) {
                            Intent intent = new Intent(QuestionPage.this, RecordPage.class);
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            intent.putExtra("filedValue", "endFeel");
                            intent.putExtra("isAbNormal", true);
                            intent.putExtra("abNormalType", "LIFE");
                            intent.putExtra("conclusionText", "您目前处理日常生活的能力较低，不适合进行下一步的事件加工，建议每日保证饮食、睡眠、锻炼生命基本需求，在此基础上逐步建立处理日常生活事物的行为，必要时向精神专科医师求助。");
                            startActivity(intent);
                            finishActivity();
                        } else {
                            Intent intent = new Intent(QuestionPage.this, StablePage.class);
                            intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                            intent.putExtra("mediaUrl", result.data.mediaUrl);
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            intent.putExtra("toResultPage", true);
                            intent.putExtra("finishedStr", result.data.finishedStr);
                            intent.putExtra("titleAudioUrl", result.data.nextEMDRResult.titleAudioUrl);
                            intent.putExtra("titleStr", result.data.nextEMDRResult.titleStr);
                            startActivity(intent);
                            finishActivity();
                        }
                    } else {
                        // Without the music flag, code "1" goes straight to AgreementPage,
                        // whatever the category.
                        Intent intent = new Intent(QuestionPage.this, AgreementPage.class);
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                        intent.putExtra("mediaUrl", result.data.mediaUrl);
                        intent.putExtra("toResultPage", true);
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        intent.putExtra("finishedStr", result.data.finishedStr);
                        intent.putExtra("titleAudioUrl", result.data.nextEMDRResult.titleAudioUrl);
                        intent.putExtra("titleStr", result.data.nextEMDRResult.titleStr);
                        startActivity(intent);
                        finishActivity();
                    }
                } else {
                    // 服务器返回错误信息
                    AppUtils.Toast(QuestionPage.this, result.msg);
                }
            }
        });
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
        // Unregisters again, so a page destroyed without passing through finishActivity, for
        // instance by the system, stops receiving player callbacks.
        PlayManager.getInstance(QuestionPage.this).unregisterCallback(QuestionPage.this);
    }

    @Override
    public void onBackPressed() {
        // Back opens the confirm dialog instead of closing the page, so leaving always goes
        // through finishActivity and its player teardown.
        showExitDialog();
    }

    @Override
    public void onPlayStateChanged(int state, Song song) {
        // Only state 3 triggers an action. When the player reports it is prepared, playback starts
        // here, so dispatch on its own only loads the song. The other listed states are only
        // logged.
        switch (state) {
            case 1:// 初始化成功
                Log.d("tag", "初始化成功");
                break;
            case 3:// 准备成功
                Log.d(TAG, "准备成功g");
                PlayManager.getInstance(QuestionPage.this).startPlay();
                break;
            case 4:// 开始播放
                Log.d("tag", "开始播放");
                break;
            case 5:// 播放暂停
                Log.d("tag", "播放暂停");
                break;
            case 6:// 播放停止
                Log.d("tag", "播放停止");
                break;
            case 8:// 播放器清除
                Log.d("tag", "播放器清除");
                break;
            case -1:// 出错
                Log.d("tag", "播放出错");
                break;
        }
    }

    @Override
    public void onShutdown() {

    }

    /**
     * 确认退出的对话框
     */
    protected void showExitDialog() {
        // Reuses the shared confirm layout. The continue button only dismisses the dialog; the
        // other button dismisses it and then runs finishActivity.
        final Dialog dialog = new Dialog(this,R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout continueButton = (RelativeLayout) dialog.findViewById(R.id.continueButton);
        RelativeLayout cancelButton = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        TextView showText = (TextView) dialog.findViewById(R.id.showText);
        TextView negativeText = (TextView) dialog.findViewById(R.id.negativeText);
        TextView yesText =(TextView)dialog.findViewById(R.id.positiveText);
        showText.setText("确定退出吗？退出后进度将不会被保留。");
        negativeText.setText("我想退出");
        yesText.setText("继续练习");
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //这里进行finish并执行一些清空
                finishActivity();
            }
        });
        // Back or a tap outside dismisses the dialog, which has the same effect as choosing to
        // continue.
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * 获取问题失败时显示的网络异常对话框
     */
    protected void showErrorDialog() {
        // Uses the same layout as the exit dialog but also sets a title. Retry calls getQuestion
        // before dismissing; exit dismisses and finishes.
        final Dialog dialog = new Dialog(this,R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.emdr_confirm_dialog);
        RelativeLayout positiveButton = (RelativeLayout) dialog.findViewById(R.id.continueButton);
        RelativeLayout negativeButton = (RelativeLayout) dialog.findViewById(R.id.cancelButton);
        TextView titleTextView =(TextView)dialog.findViewById(R.id.titleTextView);
        TextView showText = (TextView) dialog.findViewById(R.id.showText);
        TextView negativeText = (TextView) dialog.findViewById(R.id.negativeText);
        TextView yesText =(TextView)dialog.findViewById(R.id.positiveText);
        titleTextView.setText("网络异常");
        showText.setText("网络不给力，检查网络再试试。");
        negativeText.setText("退出练习");
        yesText.setText("重新加载");
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getQuestion();
                dialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishActivity();
            }
        });
        // Not cancelable, so the user must retry or leave. A first-question page without a
        // question has no working buttons.
        dialog.setCancelable(false);
        dialog.show();
    }
}
