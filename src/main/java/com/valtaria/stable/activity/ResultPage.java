/*
 * Shows the recommendation list once the question flow ends. onCreate reads the patient id, then
 * requests the full stability list; each item in a successful reply becomes one inflated row with
 * a background image and title, appended to the scroll area in reply order. Tapping a row opens
 * Stabilization with that item's media, category, tool id and fee, plus the patient id and two
 * true flags. This screen does not finish on a tap, so returning from Stabilization shows the list
 * again.
 */
package com.valtaria.stable.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.stable.constant.MusicListResult;
import com.valtaria.stable.constant.StableItem;
import com.valtaria.util.AppUtils;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

/**
 * 这是推荐页
 */
public class ResultPage extends Activity {

    ImageView close;

    LinearLayout scrollArea;

    /**
     * Replaced wholesale by the reply's data; an empty reply list adds no rows.
     */
    ArrayList<StableItem> list = new ArrayList<>();

    String TAG = "StableResultPage";

    String patientId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stable_result_activity);
        initView();
        // The patient id is set synchronously here, before any row exists whose click handler
        // could read it.
        getData();
        getList();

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
        close = (ImageView) findViewById(R.id.close);
        scrollArea = (LinearLayout) findViewById(R.id.scroll_area);
    }

    /**
     * 获取传递过来的数据
     */
    protected void getData() {
        Intent intent = getIntent();
        patientId = intent.getStringExtra("patientId");
    }

    /**
     * 获取所有音乐列表
     */
    protected void getList() {
        String url = WebConstant.SERVER_URL + "/stability/list";
        // Unlike the question screens, no progress dialog is shown, so a failure only produces a
        // toast.
        AppUtils.newHttpClient().get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                AppUtils.Toast(ResultPage.this, WebConstant.NETWORK_ERROR);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d(TAG, "查看返回的列表 " + responseString);
                MusicListResult musicListResult = AppUtils.newGson().fromJson(responseString, MusicListResult.class);
                if (musicListResult.code.equals(WebConstant.SERVER_SUCCESS)) {
                    list = musicListResult.data;
                    for (int i = 0; i < list.size(); i++) {
                        // A final local per iteration gives each row's click handler its own item.
                        final StableItem stableItem = list.get(i);
                        // Set on the view because inflating with a null parent drops the layout
                        // attributes of the item's root element; both sizes wrap their content.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        View view = LayoutInflater.from(ResultPage.this).inflate(R.layout.stable_list_item, null);
                        TextView title = (TextView) view.findViewById(R.id.title);
                        ImageView imageView = (ImageView) view.findViewById(R.id.image_background);

                        // musicListResult.data is the same list just assigned to list, so this
                        // reads the same item; ImageLoader fetches the image into the row
                        // asynchronously.
                        ImageLoader.getInstance().displayImage(musicListResult.data.get(i).getBackImageUrl(), imageView, AppUtils.getImageOptions());
                        title.setText(list.get(i).getTitle());

                        view.setLayoutParams(params);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ResultPage.this, Stabilization.class);
                                intent.putExtra("mediaUrl", stableItem.getMediaUrl());
                                intent.putExtra("category", stableItem.getCategory());
                                intent.putExtra("stabilityId", stableItem.getStabilityToolId());
                                intent.putExtra("fee", stableItem.getMediaFee());
                                intent.putExtra("patientId", patientId);
                                intent.putExtra("toResultPage", true);
                                // Both flags are true only for launches from this list; no finish
                                // call follows, so this screen stays beneath Stabilization.
                                intent.putExtra("fromResultPage", true);
                                startActivity(intent);
                            }
                        });

                        scrollArea.addView(view);
                    }
                } else {
                    // The server's message is shown and no rows are added.
                    AppUtils.Toast(ResultPage.this, musicListResult.msg);
                }
            }
        });
    }

    /**
     * 退出activity
     */
    protected void finishActivity() {
        ResultPage.this.finish();
    }

}
