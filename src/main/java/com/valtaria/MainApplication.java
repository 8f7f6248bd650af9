/*
 * Keeps the application context in a static field at process start, so code without a Context can
 * reach it, and sets up the image loader's shared instance with its default configuration.
 */
package com.valtaria;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MainApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getAppContext() {
        return context;
    }
}
