/*
 * Shows the guide screen for one patient and fetches the first stability question when the start
 * button is tapped. init reads the patient id from the launching intent, and getFirstQuestion
 * posts it with a fixed fee field while a progress dialog is up. A successful reply is unpacked
 * into extras for Question and this screen finishes. Any other reply, or a network failure, leaves
 * it open with a toast so the user can tap start again.
 */
package com.valtaria.stable.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.constant.WebResult;
import com.valtaria.util.AppUtils;
import com.valtaria.util.NetworkProgress;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class GuidePage extends Activity {
    ImageView close;
    Button startStable;


    String TAG = "Stable_GuideActivity";
    /**
     * Starts empty, but init replaces it with the "params" extra whenever an intent exists, so it
     * becomes null if that extra is absent.
     */
    String patientId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stable_guide_activity);
        // init must run before the listeners are attached, because it is what assigns close and
        // startStable.
        init();
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        startStable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFirstQuestion();
            }
        });
    }

    /**
     * 初始化
     */
    protected void init() {
        close = (ImageView) findViewById(R.id.close);
        startStable = (Button) findViewById(R.id.start_stable);
        Intent intent = getIntent();
        if (intent != null) {
            // Read under the key "params", while every later screen receives it under "patientId".
            patientId = intent.getStringExtra("params");
        }

        Log.d(TAG, "查看传过来的patientid" + patientId);
    }

    /**
     * 获取第一个问题
     */
    protected void getFirstQuestion() {
        // Question posts each answer to this same patient URL, so the id must be set before the
        // start button is used.
        String url = WebConstant.SERVER_URL + "/stability/patient/" + patientId + "/net";
        RequestParams params = new RequestParams();
        Log.d(TAG, "查看传过来的patientid有没有" + patientId);
        params.add("fee", "20");
        // Shown before the post; both callbacks dismiss it.
        NetworkProgress.show(this, "网络访问中");
        AppUtils.newHttpClient().post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.Toast(GuidePage.this, WebConstant.NETWORK_ERROR);
                NetworkProgress.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                NetworkProgress.dismiss();
                WebResult webResult = AppUtils.newGson().fromJson(responseString, WebResult.class);
                Log.d(TAG, "服务器的返回= " + responseString);
                if (webResult.code.equals(WebConstant.SERVER_SUCCESS)) {
                    Intent intent = new Intent(GuidePage.this, Question.class);
                    // The question object is turned back into a JSON string because the extra
                    // carries text; Question parses it into a StableQuestion again.
                    intent.putExtra("stabilityJsonPo", AppUtils.newGson().toJson(webResult.data.stabilityJsonPo));
                    intent.putExtra("mediaUrl", webResult.data.mediaUrl);
                    intent.putExtra("category", webResult.data.category);
                    intent.putExtra("categoryName", webResult.data.categoryName);
                    intent.putExtra("recordId", webResult.data.recordId);
                    intent.putExtra("stabilityId", webResult.data.stabilityId);
                    intent.putExtra("fee", webResult.data.fee);
                    // The patient id comes from this screen, not from the reply.
                    intent.putExtra("patientId", patientId);
                    startActivity(intent);
                    // Finishing removes the guide from the back stack, so backing out of the
                    // question does not return here.
                    finish();
                } else {
                    AppUtils.Toast(GuidePage.this, webResult.msg);
                }
            }
        });
    }

}
