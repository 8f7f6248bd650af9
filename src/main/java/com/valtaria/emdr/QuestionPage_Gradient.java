/*
 * Shows one two-option stability question and posts the chosen option's value to the server's
 * stability endpoint, then moves to another activity depending on the reply. The question arrives
 * either as JSON in the launching intent or, when the intent marks it as the first question, from
 * a POST that carries only the record id. The hasValue flag keeps both answer buttons inert until
 * a question with its options is on screen. A success reply or a reply coded "1" starts
 * StablePage, LinkRecord, QuestionPage or AgreementPage and finishes this activity; exits go
 * through a confirm dialog, and a failed initial fetch offers a retry dialog.
 */
package com.valtaria.emdr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.constant.WebResult;
import com.valtaria.stable.constant.StableQuestion;
import com.valtaria.util.AppUtils;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class QuestionPage_Gradient extends Activity {

    String TAG = "EMDRQuestionPage_Gradient";
    StableQuestion emdrQuestion;
    String audioFlag;
    String emdrRecordId;
    /**
     * False until the question text and both option labels have been filled; the yes and no
     * listeners ignore taps while it is false, so no answer is posted before emdrQuestion holds
     * its options.
     */
    boolean hasValue = false;
    String titleNo = "";
    /**
     * Keeps this default only when there is no intent; otherwise it takes the "firstQuestion"
     * extra, which defaults to false when absent.
     */
    boolean firstQuestion = true;
    // 界面
    TextView question;
    Button yes;
    Button no;
    ImageView close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before initView, because findViewById looks up the views in it.
        setContentView(R.layout.emdr_question_blue_activity);
        // Runs before any use of question, yes, no or close below, since those fields stay null
        // until initView assigns them.
        initView();
        // 获取问题
        Intent in = getIntent();
        if (in != null) {
            emdrRecordId = in.getStringExtra("emdrRecordId");
            firstQuestion = in.getBooleanExtra("firstQuestion", false);
            String stabilityJsonPo = in.getStringExtra("stabilityJsonPo");
            // On the first question this may produce nothing useful, because getQuestion later
            // replaces emdrQuestion with the server's question.
            emdrQuestion = AppUtils.newGson().fromJson(stabilityJsonPo, StableQuestion.class);
        }
        // The first question is fetched asynchronously, and the buttons stay inactive until it
        // arrives; otherwise the passed question is shown at once. Option 0 always labels the yes
        // button and option 1 the no button, so a question needs at least two options.
        if (firstQuestion) {
            getQuestion();
        } else {
            question.setText(emdrQuestion.getQuestion());
            yes.setText(emdrQuestion.options.get(0).getText());
            no.setText(emdrQuestion.options.get(1).getText());
            hasValue = true;
        }
        // 设置按钮
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasValue) {
                    // The button's label is shown, but the option's value is what gets posted, as
                    // the "answer" parameter.
                    String answer = emdrQuestion.options.get(0).getValue();
                    getNextQuestion(answer);
                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasValue) {
                    String answer = emdrQuestion.options.get(1).getValue();
                    getNextQuestion(answer);
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon and the back key open the same exit confirmation.
                showExitDialog();
            }
        });
    }

    /**
     * 界面初始化
     */
    protected void initView() {
        question = (TextView) findViewById(R.id.question);
        yes = (Button) findViewById(R.id.positiveButton);
        no = (Button) findViewById(R.id.negativeButton);
        close = (ImageView) findViewById(R.id.close);
    }

    /**
     * 获取问题
     */
    protected void getQuestion() {
        // The same endpoint serves both the first fetch and each answer: here only emdrRecordId is
        // sent, while getNextQuestion adds title, titleNo and answer.
        String urlGetQuestion = WebConstant.SERVER_URL + "/emdr/stability";
        RequestParams params = new RequestParams();
        params.add("emdrRecordId", emdrRecordId);
        Log.d(TAG, "查看emdrId" + emdrRecordId);
        AppUtils.newHttpClient().post(urlGetQuestion, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.Toast(QuestionPage_Gradient.this, WebConstant.NETWORK_ERROR);
                // Besides the toast, the error dialog offers a retry that calls this method again,
                // or an exit.
                showErrorDialog();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看得到的问题" + responseString);
                WebResult result = AppUtils.newGson().fromJson(responseString, WebResult.class);
                // On a non-success code only a toast appears and hasValue stays false, so the
                // screen shows no usable question.
                if (result.code.equals(WebConstant.SERVER_SUCCESS)) {
                    emdrQuestion = result.data.stabilityJsonPo;
                    question.setText(emdrQuestion.getQuestion());
                    yes.setText(emdrQuestion.options.get(0).getText());
                    no.setText(emdrQuestion.options.get(1).getText());
                    hasValue = true;
                } else {
                    AppUtils.Toast(QuestionPage_Gradient.this, result.msg);
                }
            }
        });
    }

    /**
     * 获取下一个问题
     */
    protected void getNextQuestion(String answers) {
        // The answered question's text and titleNo go with the answer, so the server can tell
        // which question the value belongs to.
        RequestParams requestParams = new RequestParams();
        requestParams.add("title", emdrQuestion.getQuestion());
        requestParams.add("titleNo", emdrQuestion.getTitleNo());
        requestParams.add("answer", answers);
        requestParams.add("emdrRecordId", emdrRecordId);
        String stable_server = WebConstant.SERVER_URL + "/emdr/stability";
        // The progress indicator is shown before the POST, and each callback dismisses it first,
        // so it never outlives the request.
        NetworkProgress.show(this, "网络访问中");
        AppUtils.newHttpClient().post(stable_server, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //首先关闭进度条
                NetworkProgress.dismiss();
                // The current question stays on screen and hasValue stays true, so the user can
                // tap an answer again to resend it.
                AppUtils.Toast(QuestionPage_Gradient.this, WebConstant.NETWORK_ERROR);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看返回信息" + responseString);
                // 首先关闭进度条
                NetworkProgress.dismiss();
                // 解析返回结构
                WebResult result = AppUtils.newGson().fromJson(responseString, WebResult.class);
                Log.d(TAG, "服务器的返回= " + responseString);
                // 如果回传是成功
                if (result.code.equals(WebConstant.SERVER_SUCCESS)) {
                    //1.需要听音乐的情况 2.病历特殊情况 3.无特殊状况
                    if (WebConstant.LISTEN_MUSIC.equals(result.data.audioFlag)) {
                        //1.跳转到音乐陪伴界面并且传递此处获得的所有信息
                        Log.d(TAG, "需要听音乐");
                        // With a success code, an audioFlag equal to LISTEN_MUSIC sends the user
                        // to StablePage. A questionType of "blank" opens LinkRecord. Anything else
                        // opens QuestionPage. Each route passes the reply's question as JSON along
                        // with the record id.
                        Intent intent = new Intent(QuestionPage_Gradient.this, StablePage.class);
                        //将问题对象转为json串传递
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                        //通知听音乐界面听完音乐后不进入结果界面
                        intent.putExtra("toResultPage", false);
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        // The relaxation track is the answered question's, as QuestionPage passes it.
                        intent.putExtra("mediaUrl", emdrQuestion.getMediaUrl());
                        // The question type comes from the reply's new question, not from the
                        // question just answered.
                        intent.putExtra("questionType", result.data.stabilityJsonPo.getQuestionType());
                        startActivity(intent);
                        finish();
                    } else {
                        //2.病历需要空出来写病历
                        if (result.data.stabilityJsonPo.getQuestionType().equals("blank")) {
                            // LinkRecord receives only the new question and the record id, with no
                            // media link or toResultPage flag.
                            Intent intent = new Intent(QuestionPage_Gradient.this, LinkRecord.class);
                            intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            startActivity(intent);
                            finish();
                        } else {
                            // This is the general case: the next question continues in
                            // QuestionPage, with the media link taken from the reply's data and
                            // not from the answered question.
                            Log.d(TAG, "走了第2个方法");
                            //3.一般情况，进入新的稳定性问题
                            Intent intent = new Intent(QuestionPage_Gradient.this, QuestionPage.class);
                            //将问题对象转为json串传递
                            intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                            //传递媒体链接
                            intent.putExtra("mediaUrl", result.data.mediaUrl);
                            intent.putExtra("emdrRecordId", emdrRecordId);
                            //将消息传递给该界面
                            intent.putExtra("toResultPage", false);
                            startActivity(intent);
                            finish();
                        }
                    }
                } else if (result.code.equals("1")) {
                    // A reply code of literal "1" takes a second routing in which both targets
                    // receive toResultPage true, unlike the success branch, where StablePage and
                    // QuestionPage get false. Music still goes to StablePage; otherwise
                    // AgreementPage opens.
                    if (WebConstant.LISTEN_MUSIC.equals(result.data.audioFlag)) {
                        //跳转到音乐陪伴界面并且传递此处获得的所有信息
                        Intent intent = new Intent(QuestionPage_Gradient.this, StablePage.class);
                        //将问题对象转为json串传递
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                        //传递媒体链接
                        intent.putExtra("mediaUrl", result.data.mediaUrl);
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        //将消息传递给该界面
                        intent.putExtra("toResultPage", true);
                        startActivity(intent);
                        finish();
                    } else {
                        //直接跳转到AgreementPage界面
                        Intent intent = new Intent(QuestionPage_Gradient.this, AgreementPage.class);
                        //将问题对象转为json串传递
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(result.data.stabilityJsonPo));
                        //传递媒体链接
                        intent.putExtra("mediaUrl", result.data.mediaUrl);
                        //将消息传递给该界面
                        intent.putExtra("toResultPage", true);
                        // The record id is passed along so AgreementPage keeps working on the same
                        // record.
                        intent.putExtra("emdrRecordId", emdrRecordId);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Any other code shows the server message and leaves the current question
                    // active for another attempt.
                    AppUtils.Toast(QuestionPage_Gradient.this, result.msg);
                }
            }
        });
    }

    /**
     * 对返回键监听做反应，弹出另一个对话框选择是否退出
     */
    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so back never finishes the activity without the
        // confirmation.
        showExitDialog();
    }

    /**
     * 展示退出对话框
     */
    protected void showExitDialog() {
        //创建对话框，参数为（上下文，样式）
        final Dialog pwdDialog = new Dialog(this, R.style.Dialog_Fullscreen);//自定义dialog
        // Shares the confirm layout with showErrorDialog; only the texts and button actions set
        // below tell the two dialogs apart.
        pwdDialog.setContentView(R.layout.emdr_confirm_dialog);
        //获取自定义dialog界面中的控件
        RelativeLayout continueLayout = (RelativeLayout) pwdDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelLayout = (RelativeLayout) pwdDialog.findViewById(R.id.cancelButton);
        TextView showTextView = (TextView) pwdDialog.findViewById(R.id.showText);
        TextView negativeTextView = (TextView) pwdDialog.findViewById(R.id.negativeText);
        TextView positiveTextView = (TextView) pwdDialog.findViewById(R.id.positiveText);
        // 设置文字
        showTextView.setText("确定退出吗？退出后进度将不会被保留。");
        negativeTextView.setText("我想退出");
        positiveTextView.setText("继续练习");
        //继续按钮只负责关闭对话框
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing only closes the dialog; the current question and hasValue are
                // untouched.
                pwdDialog.dismiss();
            }
        });
        //取消按钮关闭对话框并结束练习
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdDialog.dismiss();
                finishActivity();
            }
        });
        // Back or an outside touch closes this dialog the same way the continue button does.
        pwdDialog.setCancelable(true);
        pwdDialog.show();
    }

    /**
     * 结束练习
     */
    protected void finishActivity() {
        // Finishes only this activity, without any server request.
        QuestionPage_Gradient.this.finish();
    }

    /**
     * 展示网络异常对话框
     */
    protected void showErrorDialog() {
        //创建对话框，参数为（上下文，样式）
        final Dialog pwdDialog = new Dialog(this, R.style.Dialog_Fullscreen);//自定义dialog
        pwdDialog.setContentView(R.layout.emdr_confirm_dialog);
        //获取自定义dialog界面中的控件
        RelativeLayout continueLayout = (RelativeLayout) pwdDialog.findViewById(R.id.continueButton);
        RelativeLayout cancelLayout = (RelativeLayout) pwdDialog.findViewById(R.id.cancelButton);
        TextView titleTextView = (TextView) pwdDialog.findViewById(R.id.titleTextView);
        TextView showTextView = (TextView) pwdDialog.findViewById(R.id.showText);
        TextView negativeTextView = (TextView) pwdDialog.findViewById(R.id.negativeText);
        TextView positiveTextView = (TextView) pwdDialog.findViewById(R.id.positiveText);
        // 设置文字
        titleTextView.setText("网络异常");
        showTextView.setText("网络不给力，检查网络再试试。");
        negativeTextView.setText("退出练习");
        positiveTextView.setText("重新加载");
        //重新加载问题，然后关闭对话框
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getQuestion is asynchronous, so the dialog closes right away; if the retry also
                // fails, onFailure opens a fresh error dialog.
                getQuestion();
                pwdDialog.dismiss();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwdDialog.dismiss();
                finishActivity();
            }
        });
        // Not cancelable, so the user must pick retry or exit; dismissing it any other way would
        // leave a screen whose buttons are inert because hasValue is still false.
        pwdDialog.setCancelable(false);
        pwdDialog.show();
    }


}
