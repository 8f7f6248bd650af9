/*
 * Shows the four weekly practice audio tracks for one patient and keeps each week's practice
 * record in the "practiceTime" SharedPreferences store in step with the server. onCreate asks for
 * storage permission, saves the patient ID passed in the intent, fills the list and wires the back
 * and reset buttons. onResume pulls the server records once permission is known and merges them
 * into the store, keyed by week title. The reset button first asks the server to clear progress
 * and then pulls the records again. The adapter reads the same store, so each write here ends with
 * notifyDataSetChanged to redraw the rows.
 */
package com.valtaria.practice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.constant.WebResult;
import com.valtaria.util.AppUtils;
import com.valtaria.util.HttpResult;
import com.valtaria.util.WebConst;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is opened with the patient ID in the intent extra "params". Every server URL it
 * builds contains that ID, so the extra must be present before onCreate reads it.
 */
public class PracticeList extends Activity {
    /**
     * Holds the four tracks in display order. It is filled once in onCreate and handed to the
     * adapter, which keeps the same list instance.
     */
    ArrayList<AudioItem> audioItemArrayList = new ArrayList<AudioItem>();
    /**
     * The third argument is the same week title string used as a key in the practiceTime store and
     * compared against server records. Changing it here without changing those keys would break
     * the link between a track and its stored counts.
     */
    AudioItem item1 = new AudioItem("1body.mp3", "29:44", "第一周");
    AudioItem item2 = new AudioItem("1body2.mp3", "29:44", "第二周");
    AudioItem item3 = new AudioItem("2breath.mp3", "29:02", "第三周");
    AudioItem item4 = new AudioItem("3think.mp3", "29:02", "第四周");
    /**
     * List widget that shows one row per AudioItem through practiceListAdapter.
     */
    ListView practiceList;
    /**
     * Created in onCreate over audioItemArrayList. Its cancelRequests is called from onDestroy.
     */
    PracticeListAdapter practiceListAdapter;
    /**
     * goBack closes the screen. refreshList opens the reset confirmation dialog.
     */
    ImageView goBack,refreshList;
    //读写权限--应用授权-用于音频文件存取读写：
    public static final int REQUEST_CODE_ASK_WRITE_STORGE = 1;
    /**
     * Computed once when the class loads, from the external storage root. Askpermission and
     * onRequestPermissionsResult both create this folder after storage access is granted.
     */
    public static final String musicPath=Environment.getExternalStorageDirectory().getPath()+"/ValtaRia/Music/";
    /**
     * Stays false until write access is known to be granted, either at once in Askpermission or
     * later in onRequestPermissionsResult. onResume skips the server sync while it is false.
     */
    Boolean permissionChecked=false;
    /**
     * Set from the intent in onCreate and then read by every request URL and every store write in
     * this class.
     */
    private String patientid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_list);
        // Runs before the views are set up and before onResume. On a device that already holds the
        // permission, permissionChecked is therefore true by the first resume and the sync runs
        // straight away.
        Askpermission();//应用读写权限授权
        practiceList = (ListView)findViewById(R.id.audioLists);
        goBack = (ImageView) findViewById(R.id.goBack);
        refreshList = (ImageView) findViewById(R.id.refresh_list);
        // The ID is also written to the "patientData" store so other screens can read it without
        // the intent. apply writes to disk in the background.
        patientid = getIntent().getExtras().getString("params");
        SharedPreferences.Editor editor = getSharedPreferences("patientData", MODE_PRIVATE).edit();
        editor.putString("patientid", patientid);
        editor.apply();

        // The order of these adds fixes the row order, so week one shows first.
        audioItemArrayList.add(item1);
        audioItemArrayList.add(item2);
        audioItemArrayList.add(item3);
        audioItemArrayList.add(item4);
        // The adapter gets this activity as its context. That is how it reaches the practiceTime
        // store and the storage folder.
        practiceListAdapter = new PracticeListAdapter(audioItemArrayList,PracticeList.this);
        practiceList.setAdapter(practiceListAdapter);
        // finish ends this activity only. Any request already sent keeps running until onDestroy
        // cancels the adapter's requests.
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PracticeList.this.finish();
            }
        });

        // Reset runs in two steps: a POST to the clear endpoint, then a GET of the practice
        // records. The second step starts only after the server reports success for the first.
        refreshList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setCancelable(false) means the back key cannot close the dialog, so it goes away
                // only through one of its two buttons.
                AlertDialog.Builder dialog = new AlertDialog.Builder(PracticeList.this)
                        .setMessage("您确定放弃已完成的练习进度，重新开始练习课程吗？").setCancelable(false);
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // For a patient ID of 42 this gives serverUrl +
                        // "/patient/42/practice/clear". The request is sent with no parameters.
                        String url = WebConst.serverUrl + "/patient/" + patientid + "/practice/clear";
                        Log.d("查看地址","url="+url);

                        // The response handler runs later, after the server answers. The dialog
                        // stays shown until one of the branches below dismisses it.
                        AppUtils.newHttpClient().post(url, null, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // A network failure leaves the local store as it was and only
                                // shows a timeout message.
                                Log.d("清除失败", "查看失败信息" + responseString);
                                Toast.makeText(PracticeList.this,"网络链接超时",Toast.LENGTH_SHORT).show();
                                dialogInterface.dismiss();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                Log.d("清除成功", "查看返回信息" + responseString);
                                // The body is parsed as a WebResult. Only a code equal to
                                // WebConstant.SERVER_SUCCESS counts as cleared.
                                WebResult webResult = AppUtils.newGson().fromJson(responseString, WebResult.class);
                                if(WebConstant.SERVER_SUCCESS.equals(webResult.code)) {
                                    Toast.makeText(PracticeList.this,"清除成功",Toast.LENGTH_SHORT).show();
                                    // Same records endpoint as onResume, without "/clear". It runs
                                    // only after a confirmed clear.
                                    String url = WebConst.serverUrl + "/patient/" + patientid + "/practice";
                                    AppUtils.newHttpClient().get(url, new TextHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                            Log.d("查看返回信息", responseString);
                                            // Expects the same body shape as the onResume fetch: a
                                            // code plus a list of week records.
                                            HttpResult<ArrayList<PracticeTimeClass>> httpResult = AppUtils.newGson().fromJson(responseString, HttpResult.class);
                                            // Code "0" means the list is valid. Each record is
                                            // stored under its own title, replacing whatever that
                                            // week held before.
                                            if(httpResult.code.equals("0")){
                                                SharedPreferences sharedPreferences = getSharedPreferences("practiceTime", MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                for (int j=0; j<httpResult.data.size();j++) {
                                                    PracticeTimeClass practiceTimeItem = httpResult.data.get(j);
                                                    editor.putString(practiceTimeItem.getPracticeTitle(), AppUtils.newGson().toJson(practiceTimeItem));
                                                }
                                                // The patient ID is saved next to the weeks so that
                                                // onResume can tell whether the stored weeks belong
                                                // to this patient.
                                                editor.putString("patientid",patientid);
                                                editor.apply();
                                                // Redraws the rows, since the adapter reads its
                                                // counts from the store.
                                                practiceListAdapter.notifyDataSetChanged();
                                            }else {
                                                // When the server rejects the fetch, defaults are
                                                // seeded only if none of the four weeks has an entry
                                                // yet. Otherwise the stored entries stay as they
                                                // are.
                                                SharedPreferences sharedPreferences = getSharedPreferences("practiceTime", MODE_PRIVATE);
                                                String week1Json = sharedPreferences.getString("第一周","");
                                                String week2Json = sharedPreferences.getString("第二周","");
                                                String week3Json = sharedPreferences.getString("第三周","");
                                                String week4Json = sharedPreferences.getString("第四周","");
                                                if(week1Json.equals("") && week2Json.equals("") && week3Json.equals("") && week4Json.equals("")){
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    PracticeTimeClass practiceTime1 = new PracticeTimeClass("第一周","0","");
                                                    PracticeTimeClass practiceTime2 = new PracticeTimeClass("第二周","0","");
                                                    PracticeTimeClass practiceTime3 = new PracticeTimeClass("第三周","0","");
                                                    PracticeTimeClass practiceTime4 = new PracticeTimeClass("第四周","0","");
                                                    editor.putString("第一周", AppUtils.newGson().toJson(practiceTime1));
                                                    editor.putString("第二周", AppUtils.newGson().toJson(practiceTime2));
                                                    editor.putString("第三周", AppUtils.newGson().toJson(practiceTime3));
                                                    editor.putString("第四周", AppUtils.newGson().toJson(practiceTime4));
                                                    editor.putString("patientid",patientid);
                                                    editor.apply();
                                                    practiceListAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            // When the fetch fails at the network level, all four
                                            // weeks are replaced with fresh default entries.
                                            // Unlike the branch above, this happens whether or not
                                            // the weeks already held data.
                                            SharedPreferences.Editor editor = getSharedPreferences("practiceTime", MODE_PRIVATE).edit();
                                            PracticeTimeClass practiceTime1 = new PracticeTimeClass("第一周","0","");
                                            PracticeTimeClass practiceTime2 = new PracticeTimeClass("第二周","0","");
                                            PracticeTimeClass practiceTime3 = new PracticeTimeClass("第三周","0","");
                                            PracticeTimeClass practiceTime4 = new PracticeTimeClass("第四周","0","");
                                            editor.putString("第一周", AppUtils.newGson().toJson(practiceTime1));
                                            editor.putString("第二周", AppUtils.newGson().toJson(practiceTime2));
                                            editor.putString("第三周", AppUtils.newGson().toJson(practiceTime3));
                                            editor.putString("第四周", AppUtils.newGson().toJson(practiceTime4));
                                            editor.putString("patientid",patientid);
                                            editor.apply();
                                            practiceListAdapter.notifyDataSetChanged();
                                        }
                                    });
                                    // Runs right after the fetch is queued, so the dialog closes
                                    // without waiting for the fetch to answer.
                                    dialogInterface.dismiss();
                                }else{
                                    // For any other server code, the server's message is shown and
                                    // the stored weeks are left alone.
                                    Toast.makeText(PracticeList.this,""+webResult.msg,Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });

                // Cancel sends no request and changes nothing in the store.
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume once permission is known, including each return from another
        // screen, so the store is re-synced each time.
        if(permissionChecked){
            Log.d("查看传递过来的参数值",patientid);
            // For a patient ID of 42 this reads serverUrl + "/patient/42/practice".
            String url = WebConst.serverUrl + "/patient/" + patientid + "/practice";
            AppUtils.newHttpClient().get(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d("查看获取练习次数接口的返回信息", responseString);
                    // Code "0" is read as success. Any other code falls through to the offline
                    // handling below.
                    HttpResult<ArrayList<PracticeTimeClass>> httpResult = AppUtils.newGson().fromJson(responseString, HttpResult.class);
                    if(httpResult.code.equals("0")){
                        // Reads and writes go to the same practiceTime store. The four week values
                        // are read before any edit is queued.
                        SharedPreferences sharedPreferences = getSharedPreferences("practiceTime", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        String week1Json = sharedPreferences.getString("第一周","");
                        String week2Json = sharedPreferences.getString("第二周","");
                        String week3Json = sharedPreferences.getString("第三周","");
                        String week4Json = sharedPreferences.getString("第四周","");
                        // The stored patient ID decides the path. A match keeps local counts
                        // through the merge below, while a different patient, or none yet, takes
                        // the server records as they are.
                        String oldPatient =sharedPreferences.getString("patientid","");
                        if(oldPatient.equals(patientid)){
                            // This branch handles a matching patient whose four week keys are all
                            // empty. The server records are queued for writing; the queued edits are
                            // not yet readable, so the ID merge loop below finds no local entry and
                            // takes the server record again.
                            if(week1Json.equals("") && week2Json.equals("") && week3Json.equals("") && week4Json.equals(""))
                            {
                                for (int j=0; j<httpResult.data.size();j++) {
                                    PracticeTimeClass practiceTimeItem = httpResult.data.get(j);
                                    editor.putString(practiceTimeItem.getPracticeTitle(), AppUtils.newGson().toJson(practiceTimeItem));
                                }
                                editor.putString("patientid",patientid);
                            }
                            // Runs for each server record, whether or not the block above ran. It
                            // compares each record with what is stored under its title.
                            for (int j=0; j<httpResult.data.size();j++) {
                                PracticeTimeClass practiceTimeItem = httpResult.data.get(j);
                                String week =practiceTimeItem.getPracticeTitle();
                                String weekJson = sharedPreferences.getString(week,"");
                                PracticeTimeClass practiceTimeClass = AppUtils.newGson().fromJson(weekJson, PracticeTimeClass.class);
                                // A week with no local entry takes the server record. An empty
                                // practice ID marks a local entry written while offline. Only the
                                // ID is copied from the server there, so practice counts recorded
                                // locally are not overwritten.
                                if(practiceTimeClass == null){
                                    editor.putString(week, AppUtils.newGson().toJson(practiceTimeItem));
                                }else if(practiceTimeClass.getPracticeID().equals("")){
                                    practiceTimeClass.setPracticeID(practiceTimeItem.getPracticeID());
                                    editor.putString(practiceTimeItem.getPracticeTitle(), AppUtils.newGson().toJson(practiceTimeClass));
                                }
                            }
                            // Restamping the patient ID keeps the next resume on this same merge
                            // path.
                            editor.putString("patientid",patientid);
                        }else{
                            // A different patient's data must not mix with this patient's, so each
                            // server record replaces the entry under its title.
                            for (int j=0; j<httpResult.data.size();j++) {
                                PracticeTimeClass practiceTimeItem = httpResult.data.get(j);
                                editor.putString(practiceTimeItem.getPracticeTitle(), AppUtils.newGson().toJson(practiceTimeItem));
                            }
                            editor.putString("patientid",patientid);
                        }
                        // One apply commits every queued week and the patient ID together. Until
                        // then, readers of the store still see the old values.
                        editor.apply();
                        practiceListAdapter.notifyDataSetChanged();
                    }else {
                        // Reached when the server answers with a code other than "0". Local data
                        // is used as it is, unless there is none at all.
                        SharedPreferences sharedPreferences = getSharedPreferences("practiceTime", MODE_PRIVATE);
                        String week1Json = sharedPreferences.getString("第一周","");
                        String week2Json = sharedPreferences.getString("第二周","");
                        String week3Json = sharedPreferences.getString("第三周","");
                        String week4Json = sharedPreferences.getString("第四周","");
                        // With all four weeks empty there is nothing to show, so the user chooses
                        // between starting from zero and leaving the screen.
                        if(week1Json.equals("") && week2Json.equals("") && week3Json.equals("") && week4Json.equals("")){
                            AlertDialog.Builder dialog = new AlertDialog.Builder(PracticeList.this)
                                    .setMessage("同步云端练习次数失败，确定继续练习吗？").setCancelable(false);
                            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // Confirm seeds each of the four weeks with a default entry
                                    // whose counter is "0". It also records the patient ID so the
                                    // next sync follows the matching-patient path.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    PracticeTimeClass practiceTime1 = new PracticeTimeClass("第一周","0","");
                                    PracticeTimeClass practiceTime2 = new PracticeTimeClass("第二周","0","");
                                    PracticeTimeClass practiceTime3 = new PracticeTimeClass("第三周","0","");
                                    PracticeTimeClass practiceTime4 = new PracticeTimeClass("第四周","0","");
                                    editor.putString("第一周", AppUtils.newGson().toJson(practiceTime1));
                                    editor.putString("第二周", AppUtils.newGson().toJson(practiceTime2));
                                    editor.putString("第三周", AppUtils.newGson().toJson(practiceTime3));
                                    editor.putString("第四周", AppUtils.newGson().toJson(practiceTime4));
                                    editor.putString("patientid",patientid);
                                    editor.apply();
                                    practiceListAdapter.notifyDataSetChanged();

                                }
                            });
                            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                    // Declining to continue without synced counts closes the
                                    // screen.
                                    PracticeList.this.finish();
                                }
                            });
                            dialog.show();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Network failure is handled the same way as a rejected fetch: stored weeks
                    // are kept, and only an empty store prompts the user.
                    SharedPreferences sharedPreferences = getSharedPreferences("practiceTime", MODE_PRIVATE);
                    String week1Json = sharedPreferences.getString("第一周","");
                    String week2Json = sharedPreferences.getString("第二周","");
                    String week3Json = sharedPreferences.getString("第三周","");
                    String week4Json = sharedPreferences.getString("第四周","");
                    // For example, if only the week-three key holds data, this test is false. No
                    // dialog appears and the stored week stays in use.
                    if(week1Json.equals("") && week2Json.equals("") && week3Json.equals("") && week4Json.equals("")){
                        AlertDialog.Builder dialog = new AlertDialog.Builder(PracticeList.this)
                                .setMessage("同步云端练习次数失败，确定继续练习吗？").setCancelable(false);
                        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                PracticeTimeClass practiceTime1 = new PracticeTimeClass("第一周","0","");
                                PracticeTimeClass practiceTime2 = new PracticeTimeClass("第二周","0","");
                                PracticeTimeClass practiceTime3 = new PracticeTimeClass("第三周","0","");
                                PracticeTimeClass practiceTime4 = new PracticeTimeClass("第四周","0","");
                                editor.putString("第一周", AppUtils.newGson().toJson(practiceTime1));
                                editor.putString("第二周", AppUtils.newGson().toJson(practiceTime2));
                                editor.putString("第三周", AppUtils.newGson().toJson(practiceTime3));
                                editor.putString("第四周", AppUtils.newGson().toJson(practiceTime4));
                                editor.putString("patientid",patientid);
                                editor.apply();
                                practiceListAdapter.notifyDataSetChanged();

                            }
                        });
                        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                PracticeList.this.finish();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The check guards against the adapter never having been built. cancelRequests is called
        // before super.onDestroy, while the adapter still has its context.
        if(practiceListAdapter!=null){
            practiceListAdapter.cancelRequests();
        }
        super.onDestroy();
    }


    //刷新列表显示
    public  void  updateData(){
        // Public so that code holding this activity can redraw the rows after changing the
        // practiceTime store.
        practiceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_WRITE_STORGE:
                // Only the first result is checked. It belongs to WRITE_EXTERNAL_STORAGE, the
                // first entry in the array Askpermission sends.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionChecked=true;
                    try{
                        // Same folder creation as the granted path in Askpermission. An exception
                        // is logged and permissionChecked stays true.
                        File file=new File(musicPath);
                        // mkdirs also creates the missing ValtaRia parent folder. An existing
                        // folder is left as it is.
                        if(!file.exists()){
                            file.mkdirs();
                        }
                    }
                    catch (Exception e){
                        Log.d("创建文件夹失败",e.toString());
                    }
                }
                else{
                    // Without storage access the screen cannot be used, so a denial closes it
                    // after a short message.
                    Toast.makeText(PracticeList.this, "文件读写权限被拒绝，请先授予权限！", Toast.LENGTH_SHORT).show();
                    this.finish();
                }
                break;
            default:
                // Request codes this class does not send go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * 申请音频文件的读写权限
     */
    public void Askpermission() {
        // Only write access is checked here. The request below also asks for read access.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.d("查看权限情况", String.valueOf(permission));

        // When permission is missing, the request is asynchronous and its answer arrives in
        // onRequestPermissionsResult under REQUEST_CODE_ASK_WRITE_STORGE. permissionChecked stays
        // false until then.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_ASK_WRITE_STORGE
            );
        }
        else {
            // Access is already held, so the flag is set at once. That lets onResume sync on the
            // first resume.
            permissionChecked=true;
            /**创建音频文件的文件夹*/
            try{
                File file=new File(musicPath);
                if(!file.exists()){
                    file.mkdirs();
                }
            }
            catch (Exception e){
                Log.d("创建文件夹失败",e.toString());
            }
        }
    }
}
