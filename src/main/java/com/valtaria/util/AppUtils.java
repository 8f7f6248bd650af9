/*
 * Static helpers with no shared state: each call builds a new HTTP client, Gson or image options,
 * and the rest turn sizes, times and dates into the forms the screens use.
 */
package com.valtaria.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valtaria.constant.WebConstant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers that the screens and modules share: the HTTP client, JSON, image options, toasts,
 * sizes, the music cache and time texts.
 */
public class AppUtils {

    public static AsyncHttpClient newHttpClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Each new client gets a 10-second timeout.
        client.setTimeout(10000);
        return client;
    }

    public static Gson newGson() {
        return new Gson();
    }

    public static DisplayImageOptions getImageOptions() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    public static void Toast(Context context, String text) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 +
        // 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** True when the music cache folder holds a file of this name. */
    public static boolean checkFiles(String name) {
        // The name is appended directly to the folder constant, with no separator added here.
        return new File(WebConstant.LOCAL_MUSIC_FILE_PATH + name).isFile();
    }

    /** Milliseconds as "mm:ss". */
    public static String formatTime(int millis) {
        return timeParse(millis);
    }

    /** Milliseconds as "mm:ss". */
    public static String timeParse(long millis) {
        // Drops the leftover milliseconds, and minutes are not carried into hours, so 3,725,000 ms
        // gives "62:05".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String getNowFormatTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package lookup fails.
            return "";
        }
    }
}
