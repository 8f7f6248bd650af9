package com.valtaria.util;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.valtaria.constant.WebConstant;
import com.valtaria.dataBase.DataBaseUtil;

import java.io.File;

import cz.msebera.android.httpclient.Header;

/**
 * Downloads a track into the music cache (the handler makes the folders). It is written beside
 * its final name and renamed once whole, then recorded in the database, so checkFiles and
 * queryMusic find only whole files.
 */
public class HttpFileUtil {
    private static final String TAG = "HttpFileUtil";

    public void downloadFile(final Context context, String url, final String fileName) {
        final File target = new File(WebConstant.LOCAL_MUSIC_FILE_PATH + fileName);
        final File part = new File(target.getPath() + ".part");
        AppUtils.newHttpClient().get(url, new FileAsyncHttpResponseHandler(part) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (file.renameTo(target)) {
                    new DataBaseUtil().insertRecord(context, fileName);
                } else {
                    Log.d(TAG, "could not move the download to " + target);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Log.d(TAG, "download failed: " + statusCode, throwable);
                file.delete();
            }
        });
    }
}
