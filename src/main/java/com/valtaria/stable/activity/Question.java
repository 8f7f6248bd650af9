/*
 * Displays one two-option stability question and sends the chosen answer to the server, then moves
 * to whichever screen the reply selects. onCreate rebuilds the question from the JSON extra, and
 * getNextQuestion posts the record, question type, answer, category and the chain of answered
 * categories. On success the reply's fields are copied into extras for a new Question, for
 * Stabilization, or for ResultPage, and this instance finishes. The chain travels from screen to
 * screen in those extras, so each Question instance extends what the previous one sent. A failed
 * or rejected answer keeps the screen open for another try.
 */
package com.valtaria.stable.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

public class Question extends Activity {
    TextView question;
    ImageView close;
    Button yes;
    Button no;

    StableQuestion stableQuestion;
    String questionType;

    String category;
    String categoryName;
    String recordId;
    String fee;
    String stabilityJsonPo;
    String stabilityId;
    String patientId;
    /**
     * Replaced in onCreate by the extra of the same name, which is null on the first question
     * because GuidePage does not send it; getNextQuestion treats null and empty alike.
     */
    String doneQuestionListStr = "";

    String TAG = "Stable_QuestionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stable_question_activity);
        // The views must be found before the question text and button labels are set below.
        initView();
        Intent intent = getIntent();
        category = intent.getStringExtra("category");
        categoryName = intent.getStringExtra("categoryName");
        recordId = intent.getStringExtra("recordId");
        stabilityId = intent.getStringExtra("stabilityId");
        fee = intent.getStringExtra("fee");
        patientId = intent.getStringExtra("patientId");
        stabilityJsonPo = intent.getStringExtra("stabilityJsonPo");


        doneQuestionListStr = intent.getStringExtra("doneQuestionListStr");


        // The JSON comes from GuidePage or a previous Question; the parsed object supplies the
        // text, the question type and the options used by both buttons.
        stableQuestion = AppUtils.newGson().fromJson(stabilityJsonPo, StableQuestion.class);
        questionType = stableQuestion.getQuestionType();

        question.setText(stableQuestion.getQuestion());
        // Expects at least two options: index 0 labels and answers for the yes button, index 1 for
        // the no button.
        yes.setText(stableQuestion.options.get(0).getText());
        no.setText(stableQuestion.options.get(1).getText());


        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option's value, not its visible text, is what the server receives as the
                // answer.
                String answer = stableQuestion.options.get(0).getValue();
                getNextQuestion(answer);
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = stableQuestion.options.get(1).getValue();
                getNextQuestion(answer);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * 初始化控件
     */
    protected void initView() {
        question = (TextView) findViewById(R.id.question);
        yes = (Button) findViewById(R.id.positiveButton);
        no = (Button) findViewById(R.id.negativeButton);
        close = (ImageView) findViewById(R.id.close);
    }

    /**
     * 跳转到练习界面
     */
    protected void toStablePage() {
        Intent intent = new Intent(Question.this, Stabilization.class);
        startActivity(intent);
        finish();
    }

    /**
     * 根据上一个问题的回答，获得下一个问题的数据
     */
    protected void getNextQuestion(String answer) {
        // Everything except the answer and the chain comes unchanged from the extras this screen
        // was started with.
        RequestParams params = new RequestParams();
        params.add("recordId", recordId);
        params.add("stabilityId", stabilityId);
        params.add("questionType", questionType);
        params.add("answer", answer);
        params.add("category", category);
        // The current category is appended before posting. For categories "A", "B" and "C" in
        // turn, the value becomes "A", then "A_B", then "A_B_C". A failed answer restores the
        // chain, so answering again does not append the category twice.
        final String doneBefore = doneQuestionListStr;
        // A null or empty chain means no category has been answered yet, so the current one starts
        // the chain without a leading separator.
        if (doneQuestionListStr == null || doneQuestionListStr.equals("")) {
            doneQuestionListStr = category;
        } else {
            doneQuestionListStr = doneQuestionListStr + "_" + category;
        }
        params.add("doneQuestionListStr", doneQuestionListStr);

        // The same endpoint GuidePage uses for the first question.
        String url = WebConstant.SERVER_URL + "/stability/patient/" + patientId + "/net";
        NetworkProgress.show(this, "网络访问中");
        AppUtils.newHttpClient().post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                doneQuestionListStr = doneBefore;
                AppUtils.Toast(Question.this, WebConstant.NETWORK_ERROR);
                NetworkProgress.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Dismissed before parsing, so the dialog closes on every reply, including a
                // rejected one.
                NetworkProgress.dismiss();
                WebResult webResult = AppUtils.newGson().fromJson(responseString, WebResult.class);
                Log.d(TAG, "服务器的返回= " + responseString);

                // Four outcomes: a success code with audioFlag "1" opens Stabilization with
                // toResultPage false; a success code with any other flag opens another Question;
                // code "1" with audioFlag "1" opens Stabilization with toResultPage true; code "1"
                // with any other flag opens ResultPage. Any other code stays here.
                if (webResult.code.equals(WebConstant.SERVER_SUCCESS)) {//正常问题流转
                    if (webResult.data.audioFlag.equals("1")) {//音频标识位为1进入练习界面
                        Log.d(TAG, "走了第一个方法");
                        Intent intent = new Intent(Question.this, Stabilization.class);
                        // Every branch sends the same extras, including the extended chain and the
                        // patient id kept from this screen, and differs only in the target screen
                        // and toResultPage.
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(webResult.data.stabilityJsonPo));
                        intent.putExtra("mediaUrl", webResult.data.mediaUrl);
                        intent.putExtra("category", webResult.data.category);
                        intent.putExtra("categoryName", webResult.data.categoryName);
                        intent.putExtra("recordId", webResult.data.recordId);
                        intent.putExtra("stabilityId", webResult.data.stabilityId);
                        intent.putExtra("fee", webResult.data.fee);
                        intent.putExtra("patientId", patientId);
                        intent.putExtra("doneQuestionListStr", doneQuestionListStr);
                        intent.putExtra("toResultPage", false);
                        startActivity(intent);
                        finish();
                    } else {//音频标识位不为1，继续问题流转
                        Log.d(TAG, "走了第2个方法");
                        // The next question is a fresh instance of this activity; finishing this
                        // one keeps a single question screen on the back stack.
                        Intent intent = new Intent(Question.this, Question.class);
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(webResult.data.stabilityJsonPo));
                        intent.putExtra("mediaUrl", webResult.data.mediaUrl);
                        intent.putExtra("category", webResult.data.category);
                        intent.putExtra("categoryName", webResult.data.categoryName);
                        intent.putExtra("recordId", webResult.data.recordId);
                        intent.putExtra("stabilityId", webResult.data.stabilityId);
                        intent.putExtra("fee", webResult.data.fee);
                        intent.putExtra("patientId", patientId);
                        intent.putExtra("doneQuestionListStr", doneQuestionListStr);
                        intent.putExtra("toResultPage", false);
                        startActivity(intent);
                        finish();
                    }
                } else if (webResult.code.equals("1")) {  //code 为1 ，问题流转结束，进入结束界面
                    if (webResult.data.audioFlag.equals("1")) {
                        Intent intent = new Intent(Question.this, Stabilization.class);
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(webResult.data.stabilityJsonPo));
                        intent.putExtra("mediaUrl", webResult.data.mediaUrl);
                        intent.putExtra("category", webResult.data.category);
                        intent.putExtra("categoryName", webResult.data.categoryName);
                        intent.putExtra("recordId", webResult.data.recordId);
                        intent.putExtra("stabilityId", webResult.data.stabilityId);
                        intent.putExtra("fee", webResult.data.fee);
                        intent.putExtra("patientId", patientId);
                        intent.putExtra("doneQuestionListStr", doneQuestionListStr);
                        // Same extras as the audio branch above, but toResultPage is true.
                        intent.putExtra("toResultPage", true);
                        startActivity(intent);
                        finish();
                    } else {
                        // Of these extras, ResultPage reads only patientId.
                        Intent intent = new Intent(Question.this, ResultPage.class);
                        intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(webResult.data.stabilityJsonPo));
                        intent.putExtra("mediaUrl", webResult.data.mediaUrl);
                        intent.putExtra("category", webResult.data.category);
                        intent.putExtra("categoryName", webResult.data.categoryName);
                        intent.putExtra("recordId", webResult.data.recordId);
                        intent.putExtra("stabilityId", webResult.data.stabilityId);
                        intent.putExtra("fee", webResult.data.fee);
                        intent.putExtra("patientId", patientId);
                        intent.putExtra("doneQuestionListStr", doneQuestionListStr);
                        intent.putExtra("toResultPage", true);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Restoring here as well as in onFailure means that any reply that does not
                    // move to another screen leaves the chain as it was before this answer.
                    doneQuestionListStr = doneBefore;
                    AppUtils.Toast(Question.this, webResult.msg);
                }
            }
        });
    }
}
