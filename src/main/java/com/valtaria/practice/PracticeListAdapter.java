/*
 * Binds each lesson row to its name, week number, audio length and a stored practice count.
 * Tapping a row opens PlayAudio when the lesson is ready. Otherwise a tap starts a download,
 * straight away on Wi-Fi or after a confirmation dialog on any other network. Each download's
 * callbacks go through startDownload, showProgress and endDownload, which share the downloading
 * and downloadRow fields. cancelRequests must run before each new request is stored in handle.
 * Practice counts come from the practiceTime preferences as JSON parsed into PracticeTimeClass.
 */
package com.valtaria.practice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.valtaria.R;
import com.valtaria.util.AppUtils;
import com.valtaria.util.WebConst;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists lesson audio from musicPath and downloads a missing file when its row is tapped. A row
 * counts as ready only when both the audio file and a marker with the same name ending in .txt
 * exist. Starting a download cancels the previous one, since handle keeps only the latest request.
 * A row's icon and progress follow downloading, the position whose download runs, so a recycled
 * view shows the state of the row it is bound to.
 */
public class PracticeListAdapter extends BaseAdapter {
    /**
     * Held by reference as passed in, so changes the caller makes show up once
     * notifyDataSetChanged runs.
     */
    private ArrayList<AudioItem> audioList = null;
    private Context context;
    public LayoutInflater layoutInflater;
    /**
     * Computed once when the class loads; it ends in a slash, so a file name is appended directly
     * to form a full path.
     */
    public static final String musicPath = Environment.getExternalStorageDirectory().getPath() + "/ValtaRia/Music/";
    /**
     * A download URL is this prefix followed by the file name. The field is static and not final,
     * so changing it affects every adapter.
     */
    public static String serverUrl = WebConst.practiceMusUrl;
    /**
     * Holds only the most recent request; cancelRequests cancels it and later downloads overwrite
     * it.
     */
    RequestHandle handle;
    // The position whose download runs (-1: none) and the holder that shows that row now.
    int downloading = -1;
    ViewHolder downloadRow;
    /**
     * One client serves every download; each start sets its retry and timeout values again before
     * the request.
     */
    AsyncHttpClient client = new AsyncHttpClient();

    public PracticeListAdapter(ArrayList<AudioItem> audioList, Context context) {
        this.audioList = audioList;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return audioList.size();
    }

    public Object getItem(int position) {
        return audioList.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so it is not stable if the list is reordered.
        return position;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        //第一次被创建，需要实例化view和viewHolder
        final ViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.practice_list_item, null);
            holder = new ViewHolder();

            //将holder保存在View中
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Same reference as holder, used inside the listeners and callbacks below.
        final ViewHolder finalHolder = holder;
        // The child views are looked up on every bind, recycled or not, so the holder always
        // points at this view's children.
        finalHolder.currentWeek = (TextView) view.findViewById(R.id.lessonText);
        finalHolder.weekNum = (TextView) view.findViewById(R.id.lessonNum);
        finalHolder.record_length = (TextView) view.findViewById(R.id.lessonTime);
        finalHolder.toPlayPage = (ImageView) view.findViewById(R.id.toPlayPage);
        finalHolder.circleProgressBar = (CircleProgressBar) view.findViewById(R.id.download_progress);

        finalHolder.practiceTimes = (TextView) view.findViewById(R.id.practiceNum);
        // Only the row whose download runs hides its icon; its progress shows again at the next
        // progress update.
        if (position == downloading) {
            downloadRow = finalHolder;
        } else if (downloadRow == finalHolder) {
            // A recycled holder that showed the downloading row is now bound to another position,
            // so progress updates must stop reaching it.
            downloadRow = null;
        }
        finalHolder.toPlayPage.setVisibility(position == downloading ? View.GONE : View.VISIBLE);
        // Hidden on every bind; only showProgress makes it visible again, for the running
        // download.
        finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);

        final String fileName = audioList.get(position).getFileName();//从列表中得到文件名

        // Drops the last four characters and adds .txt, so "lesson1.mp3" gives "lesson1.txt". A
        // name shorter than four characters makes substring throw.
        final String finalTextName = fileName.substring(0, fileName.length() - 4) + ".txt";//得到文本名，去除.mp3
        final File textFile = new File(musicPath + finalTextName);//得到文本文件
        Log.d("查看文件名", finalTextName);
        //判断文本文件是否存在
        if (textFile.exists()) {
            // The icon depends on the marker alone, not on whether the audio file exists.
            finalHolder.toPlayPage.setImageResource(R.drawable.enter_play);
        } else {
            finalHolder.toPlayPage.setImageResource(R.drawable.download_audio_img);
        }

        finalHolder.record_length.setText(audioList.get(position).getAudioLength());
        finalHolder.currentWeek.setText(audioList.get(position).getLesson());

        // A lesson name that getLessonNum does not know leaves this view empty.
        finalHolder.weekNum.setText(getLessonNum(audioList.get(position).getLesson()));

        //取本地的信息
        SharedPreferences msharedPreferences;
        // Counts are stored per lesson, keyed by the lesson name, as a JSON string.
        msharedPreferences = context.getSharedPreferences("practiceTime", Context.MODE_PRIVATE);
        String times = msharedPreferences.getString(audioList.get(position).getLesson(), "");
        Log.d("查看本地取出的次数", "times=" + times);
        // A lesson with no stored entry gets the default empty string and shows 0.
        if (times.equals("")) {
            finalHolder.practiceTimes.setText("0");
        } else {
            // The stored JSON is parsed with the app's Gson instance; an empty practiceNum also
            // shows 0.
            PracticeTimeClass practiceTimeClass = AppUtils.newGson().fromJson(times, PracticeTimeClass.class);
            if (practiceTimeClass.getPracticeNum().equals("")) {
                finalHolder.practiceTimes.setText("0");
            } else {
                finalHolder.practiceTimes.setText(practiceTimeClass.getPracticeNum());
            }

        }
        //点击当前item处理的操作
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The marker is checked again at tap time rather than reusing the bind-time
                // textFile, because a download may have finished since the row was bound.
                File marker = new File(musicPath + finalTextName);
                if (marker.exists()) {
                    // A row is ready only when both the marker and the audio exist; PlayAudio then
                    // receives the full path as a String extra.
                    File file = new File(musicPath + fileName);
                    if (file.exists()) {

                        finalHolder.toPlayPage.setImageResource(R.drawable.enter_play);
                        Intent intent = new Intent(context, PlayAudio.class);
                        intent.putExtra("fileName", musicPath + fileName);
                        intent.putExtra("currentWeek", audioList.get(position).getLesson());
                        context.startActivity(intent);
                    } else {
                        // This branch has a marker but no audio. The marker is deleted before the
                        // download starts, so the row does not read as ready until onSuccess
                        // creates it again.
                        final String getAudioUrl = serverUrl +fileName;//文件链接
                        // The network state is read afresh on each tap.
                        final NetWorkState netWork = getNetworkState();
                        boolean networkAvailable = netWork.isNetWork();
                        boolean wifiConnected = netWork.isWifiConnected();
                        //用户的网络是可用的
                        if (networkAvailable) {
                            //有Wifi直接下载，没有就问问要不要下载
                            if (wifiConnected) {
                                //删除老的文本文件
                                marker.delete();
                                //直接开始下载，隐藏播放按钮
                                finalHolder.toPlayPage.setVisibility(View.GONE);
                                // Only one download runs per adapter. Starting this one cancels
                                // the request that handle holds, and the rebind shows that row's
                                // icon again.
                                cancelRequests();
                                // cancelRequests has to run before handle is reassigned below, or
                                // the earlier request could no longer be cancelled. startDownload
                                // then marks this row and rebinds.
                                startDownload(position, finalHolder);
                                // No retries and a 3000 ms timeout, so a stalled download fails
                                // quickly and the row's icon returns.
                                client.setMaxRetriesAndTimeout(0, 3000);
                                File file1 = new File(musicPath + fileName);
                                // The range handler writes into file1 and asks only for bytes past
                                // what the file already holds, so a partial file from an earlier
                                // failure is continued.
                                handle = client.get(getAudioUrl, new RangeFileAsyncHttpResponseHandler(file1) {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                        // On failure the play icon returns and the progress hides.
                                        // endDownload then clears the running position, but only
                                        // if this row still owns it.
                                        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                                        finalHolder.toPlayPage.setVisibility(View.VISIBLE);
                                        finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);
                                        endDownload(position);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, File file) {
                                        Uri uri = Uri.fromFile(file);
                                        Intent intent = new Intent(context, PlayAudio.class);
                                        intent.putExtra("fileName", uri);
                                        intent.putExtra("currentWeek", audioList.get(position).getLesson());
                                        finalHolder.toPlayPage.setImageResource(R.drawable.enter_play);
                                        finalHolder.toPlayPage.setVisibility(View.VISIBLE);
                                        finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);
                                        // The marker is created as a directory. File.exists is
                                        // true for directories too, so the row then counts as
                                        // ready.
                                        File file1 = new File(musicPath + finalTextName);
                                        file1.mkdir();
                                        endDownload(position);
                                    }

                                    @Override
                                    public void onProgress(long bytesWritten, long totalSize) {
                                        // showProgress ignores updates for a position that is no
                                        // longer the running download, for example one that was
                                        // cancelled.
                                        showProgress(position, bytesWritten, totalSize);
                                        super.onProgress(bytesWritten, totalSize);
                                    }
                                });

                            } else {
                                // On a non-Wi-Fi network the download waits for confirmation. The
                                // dialog cannot be cancelled, so only its two buttons close it.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                        .setTitle("确认下载")
                                        .setMessage("正在使用非WIFI网络，确定下载吗？")
                                        .setCancelable(false);
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //删除老的文本文件
                                        marker.delete();
                                        //直接开始下载，隐藏播放按钮
                                        finalHolder.toPlayPage.setVisibility(View.GONE);

                                        // The same order as on Wi-Fi: cancel the previous request,
                                        // mark this row, then store the new request in handle.
                                        cancelRequests();
                                        startDownload(position, finalHolder);
                                        client.setMaxRetriesAndTimeout(0, 3000);
                                        File file1 = new File(musicPath + fileName);
                                        handle = client.get(getAudioUrl, new RangeFileAsyncHttpResponseHandler(file1) {
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                                                finalHolder.toPlayPage.setVisibility(View.VISIBLE);
                                                finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);
                                                endDownload(position);
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, File file) {
                                                Uri uri = Uri.fromFile(file);
                                                Intent intent = new Intent(context, PlayAudio.class);
                                                intent.putExtra("fileName", uri);
                                                intent.putExtra("currentWeek", audioList.get(position).getLesson());
                                                finalHolder.toPlayPage.setImageResource(R.drawable.enter_play);
                                                finalHolder.toPlayPage.setVisibility(View.VISIBLE);
                                                finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);
                                                File file1 = new File(musicPath + finalTextName);
                                                // Creates the directory marker that makes the row
                                                // count as ready on the next bind or tap.
                                                file1.mkdir();
                                                endDownload(position);
                                            }

                                            @Override
                                            public void onProgress(long bytesWritten, long totalSize) {
                                                showProgress(position, bytesWritten, totalSize);
                                                super.onProgress(bytesWritten, totalSize);
                                            }
                                        });
                                    }
                                });
                                // Cancelling only closes the dialog; nothing is deleted and no
                                // request is made.
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        } else {

                            // With no network, nothing changes and the marker is left as it was.
                            Toast.makeText(context, "网络连接不可用", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // This branch has no marker. Any audio file already there is not trusted and
                    // is resumed or completed by the range download.
                    final String getAudioUrl = serverUrl + fileName;//文件链接
                    NetWorkState netWork = getNetworkState();
                    boolean networkAvailable = netWork.isNetWork();
                    boolean wifiConnected = netWork.isWifiConnected();
                    //用户的网络是可用的
                    if (networkAvailable) {
                        //有Wifi直接下载，没有就问问要不要下载
                        if (wifiConnected) {
                            //直接开始下载，隐藏播放按钮
                            finalHolder.toPlayPage.setVisibility(View.GONE);
                            // Here too the previous request is cancelled before handle changes, so
                            // only one download runs.
                            cancelRequests();
                            startDownload(position, finalHolder);
                            client.setMaxRetriesAndTimeout(0, 3000);
                            File file = new File(musicPath + fileName);
                            handle = client.get(getAudioUrl, new RangeFileAsyncHttpResponseHandler(file) {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                                    finalHolder.toPlayPage.setVisibility(View.VISIBLE);
                                    finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);
                                    endDownload(position);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, File file) {
                                    Uri uri = Uri.fromFile(file);
                                    Intent intent = new Intent(context, PlayAudio.class);
                                    intent.putExtra("fileName", uri);
                                    intent.putExtra("currentWeek", audioList.get(position).getLesson());
                                    finalHolder.toPlayPage.setImageResource(R.drawable.enter_play);
                                    finalHolder.toPlayPage.setVisibility(View.VISIBLE);
                                    finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);
                                    File file1 = new File(musicPath + finalTextName);
                                    // Only a successful download creates the marker; a failure
                                    // leaves the row needing a download.
                                    file1.mkdir();
                                    endDownload(position);
                                }

                                @Override
                                public void onProgress(long bytesWritten, long totalSize) {
                                    showProgress(position, bytesWritten, totalSize);
                                    super.onProgress(bytesWritten, totalSize);
                                }
                            });


                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                    .setTitle("确认下载")
                                    .setMessage("正在使用非WIFI网络，确定下载吗？")
                                    .setCancelable(false);
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The icon hides only after confirmation; cancelling the
                                    // dialog leaves the row as it was.
                                    finalHolder.toPlayPage.setVisibility(View.GONE);

                                    cancelRequests();
                                    startDownload(position, finalHolder);
                                    client.setMaxRetriesAndTimeout(0, 3000);
                                    File file1 = new File(musicPath + fileName);
                                    // This request replaces the handle that cancelRequests has
                                    // just cancelled.
                                    handle = client.get(getAudioUrl, new RangeFileAsyncHttpResponseHandler(file1) {
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                                            finalHolder.toPlayPage.setVisibility(View.VISIBLE);
                                            finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);
                                            endDownload(position);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, File file) {
                                            Uri uri = Uri.fromFile(file);
                                            Intent intent = new Intent(context, PlayAudio.class);
                                            intent.putExtra("fileName", uri);
                                            intent.putExtra("currentWeek", audioList.get(position).getLesson());
                                            finalHolder.toPlayPage.setImageResource(R.drawable.enter_play);
                                            finalHolder.toPlayPage.setVisibility(View.VISIBLE);
                                            finalHolder.circleProgressBar.setVisibility(View.INVISIBLE);
                                            File file1 = new File(musicPath + finalTextName);
                                            file1.mkdir();
                                            endDownload(position);
                                        }

                                        @Override
                                        public void onProgress(long bytesWritten, long totalSize) {
                                            showProgress(position, bytesWritten, totalSize);
                                            super.onProgress(bytesWritten, totalSize);
                                        }
                                    });
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // The row keeps its download icon, since no marker exists.
                        Toast.makeText(context, "网络连接不可用", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        return view;
    }

    //获得章节数
    public String getLessonNum(String lesson) {
        // Only the four week names map to 1 to 4; any other lesson yields an empty string.
        String lessonNum = "";
        if (lesson.equals("第一周")) {
            lessonNum = "1";
        } else if (lesson.equals("第二周")) {
            lessonNum = "2";
        } else if (lesson.equals("第三周")) {
            lessonNum = "3";
        } else if (lesson.equals("第四周")) {
            lessonNum = "4";
        }

        return lessonNum;

    }


    /**
     * Kept in the row view's tag; getView refills its fields on each bind.
     */
    static class ViewHolder {
        TextView currentWeek, weekNum, record_length;
        ImageView toPlayPage;//开始播放按钮
        CircleProgressBar circleProgressBar;//圆形进度条
        TextView practiceTimes;
    }

    /**
     * 网络判断机制
     */

    protected NetWorkState getNetworkState() {
        // The result carries two flags: whether any network is usable and whether Wi-Fi is
        // connected.
        NetWorkState state = new NetWorkState();
        // Below API 23 each network type is queried by its constant; from 23 on, every listed
        // network is checked instead.
        if (Build.VERSION.SDK_INT < 23) {
            //判断wifi网络
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            //判断移动数据
            NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // The network counts as available if either Wi-Fi or mobile is connected.
            // A device without Wi-Fi or a mobile radio has no info for that type.
            if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected())) {
                state.setNetWork(false);
            } else {
                state.setNetWork(true);
            }
            // Wi-Fi counts only when its info exists and reports connected.
            if (wifi != null && wifi.isConnected()) {
                state.setWifiConnected(true);
            } else {
                state.setWifiConnected(false);
            }
        } else {
            System.out.println("API level 大于23");
            // 获取所有网络连接的信息
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connMgr.getAllNetworks();
            // Here, a network counts as available when any network is listed at all.
            if (networks.length > 0) {
                state.setNetWork(true);
            } else {
                state.setNetWork(false);
            }
            // Starts as false and turns true if any listed network reports the type name "WIFI".
            state.setWifiConnected(false);
            //通过循环将网络信息逐个取出来
            for (int i = 0; i < networks.length; i++) {
                //获取ConnectivityManager对象对应的NetworkInfo对象
                NetworkInfo networkInfo = connMgr.getNetworkInfo(networks[i]);

                // A network that disconnected since it was listed has no info.
                if (networkInfo != null && networkInfo.getTypeName().equals("WIFI")) {
                    Log.d("查看网络连接", networkInfo.getTypeName());
                    state.setWifiConnected(true);
                }
            }
        }
        return state;
    }

    // Marks the row whose download starts and rebinds, so a row whose download was cancelled
    // shows its icon again.
    void startDownload(int position, ViewHolder holder) {
        // The position and holder are recorded before the rebind, so getView hides the icon on
        // this row and frees any other holder.
        downloading = position;
        downloadRow = holder;
        notifyDataSetChanged();
    }

    // Only the running download shows, in the view bound to its row. Percent done; for example,
    // 512 of 2048 bytes gives 25.
    void showProgress(int position, long bytesWritten, long totalSize) {
        // Both checks are needed: the position must still be the running download, and a holder
        // must still show it.
        if (downloading == position && downloadRow != null) {
            downloadRow.circleProgressBar.setVisibility(View.VISIBLE);
            downloadRow.circleProgressBar.setProgress((int) (bytesWritten * 1.0 / totalSize * 100));
        }
    }

    // Ends the row's download (a cancelled one's late reply changes nothing) and rebinds, so every
    // row shows its own icon.
    void endDownload(int position) {
        // A late reply from a cancelled download carries an older position, so it cannot clear a
        // newer download's marking.
        if (downloading == position) {
            downloading = -1;
        }
        notifyDataSetChanged();
    }

    public void cancelRequests() {
        Log.e("AdapterDebug", "MyClass-sayYourName_start");
        // Passing true lets a request that is already running be interrupted. handle still refers
        // to that request afterwards.
        if (null != handle) handle.cancel(true);
        Log.e("AdapterDebug", "MyClass-sayYourName_finish");
    }


}
