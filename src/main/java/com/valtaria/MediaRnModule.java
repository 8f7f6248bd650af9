/*
 * Registers with JavaScript as AndroidModule. It offers three services: opening a native activity
 * by class name, a single MediaPlayer held in MP, and a locally stored breath.mp3 that can be
 * checked and downloaded. A prepare method must fill MP before playMusic, setPause, stopPlayMusic
 * or getDuration act, and goBack releases it; this MP is separate from the one in
 * MediaPlayerClass, so the two modules' players do not affect each other. checkBreathFile and
 * downLoadBreathFile use the same path, WebConstant.LOCAL_MUSIC_FILE_PATH plus breath.mp3, so the
 * check passes once a download has been written.
 */
package com.valtaria;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.valtaria.constant.WebConstant;
import com.valtaria.util.AppUtils;
import com.valtaria.util.WebConst;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaRnModule extends ReactContextBaseJavaModule {

    //    media声音对象
    public MediaPlayer MP;

    public MediaRnModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AndroidModule";
    }

    @ReactMethod
    public void startActivityFromJS(String name, String params) {

        try {

            //获取到context用于打开一个Activity
            Activity currentActivity = getCurrentActivity();

            if (currentActivity != null) {
                //通过反射获取到的Class
                Class activity = Class.forName(name);
                //创建intent
                Intent intent = new Intent(currentActivity, activity);
                //将参数传给要打开的Activity
                intent.putExtra("params", params);
                //打开Android原生activity
                currentActivity.startActivity(intent);
            }

        } catch (Exception e) {
            throw new JSApplicationIllegalArgumentException(
                    "不能打开Activity : " + e.getMessage());
        }

    }

    @ReactMethod
    public void prepareWebMusic(String musicUrl,Callback errorCallBack,Callback successCallBack){
        if(MP!=null){
            MP.reset();
            try{
                MP.setDataSource(getReactApplicationContext(),Uri.parse(musicUrl));
                MP.prepare();
                // Success is reported once prepare() returns.
                successCallBack.invoke("prepareSuccessed");
            }catch (IOException e){
                e.printStackTrace();
                errorCallBack.invoke("prepare Music Error");
            }
        } else {
            MP=new MediaPlayer();
            try{
                MP.setDataSource(getReactApplicationContext(),Uri.parse(musicUrl));
                MP.prepare();
                successCallBack.invoke("prepareSuccessed");
            }catch (IOException e){
                e.printStackTrace();
                errorCallBack.invoke("prepare Music Error");
            }
        }
    }

    @ReactMethod
    public void prepareLocalMusic(String musicPath,Callback errorCallBack,Callback successCallBack) {
        if(MP!=null){
            MP.reset();
            MP.release();
            MP = null;
            try{
                MP = new MediaPlayer();
                MP.setDataSource(musicPath);
                MP.prepare();
                successCallBack.invoke("prepareSuccessed");
            }catch(Exception e){
                e.printStackTrace();
                errorCallBack.invoke("prepare Music Error");
            }
        } else {
            MP=new MediaPlayer();
            try{
                MP.setDataSource(musicPath);
                MP.prepare();
                successCallBack.invoke("prepareSuccessed");
            }catch(Exception e){
                e.printStackTrace();
                errorCallBack.invoke("prepare Music Error");
            }
        }
    }

    @ReactMethod
    public void playMusic(final Callback errorCallBack,final Callback completeCallBack) {

        try{
            MP.start();
            MP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("播放已完成","aaa");
                    completeCallBack.invoke("play completed");
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            errorCallBack.invoke("play Music Error");
        }

    }

    // Before any prepare, and after goBack, there is no player and these calls do nothing.
    @ReactMethod
    public void stopPlayMusic() {
        if(MP!=null){
            MP.stop();
        }
    }

    @ReactMethod
    public void setPause(){
        if(MP!=null){
            MP.pause();
        }
    }

    @ReactMethod
    public void getDuration(){
        if(MP!=null){
            MP.getDuration();
        }
    }

    @ReactMethod
    public void goBack() {
        if(MP!=null){
            // stop throws on a player that never prepared; it is released all the same.
            try {
                MP.stop();
            }catch (Exception e){
                e.printStackTrace();
            }
            MP.release();
            MP=null;
        }
    }

    @ReactMethod
    public void checkBreathFile(final Callback successCallBack, final Callback errorCallBack){
        
        File musicFile = new File(WebConstant.LOCAL_MUSIC_FILE_PATH+"breath.mp3");
        if(musicFile.exists()){
             successCallBack.invoke(true);
        }else{
             errorCallBack.invoke(false);
        }

    }

    @ReactMethod
    public void downLoadBreathFile(final Callback successCallBack, final Callback errorCallBack){
        String musicUrl = WebConst.MusicUrl+"breath.mp3";
        // The single pattern .* matches every content type, so the handler never rejects a
        // response for its type.
        String[] allowedTypes = new String[] { ".*" };
        Toast.makeText(MainApplication.getAppContext(), "音乐开始下载，请稍后", Toast.LENGTH_SHORT).show();

        AppUtils.newHttpClient().get(musicUrl, new BinaryHttpResponseHandler(allowedTypes) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    String breathFilePath = WebConstant.LOCAL_MUSIC_FILE_PATH+"breath.mp3";
                    File breathFile = new File(breathFilePath);
                    // Parent directories are created before writing. If they already exist, mkdirs
                    // returns false, which does not matter here.
                    breathFile.getParentFile().mkdirs();
                    try {
                      // try-with-resources closes the stream even when write fails, so the delete
                      // in the catch can remove the file.
                      try (FileOutputStream fos = new FileOutputStream(breathFile)) {
                          fos.write(binaryData);
                      }
                      successCallBack.invoke(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial file would pass checkBreathFile, so it is removed.
                        breathFile.delete();
                        Toast.makeText(MainApplication.getAppContext(), "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        errorCallBack.invoke(false);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    Toast.makeText(MainApplication.getAppContext(), "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    errorCallBack.invoke(false);
                }

                @Override
                public void onProgress(long bytesWritten,long totalSize){
                        // Logs the percentage done; 512000 of 2048000 bytes gives 0.25 * 100 = 25.
                        // If totalSize is 0, the double division yields infinity or NaN, and the
                        // int cast turns these into Integer.MAX_VALUE or 0.
                        Log.d("下载音乐中","进度"+(int)(((bytesWritten*1.0)/totalSize)*100));
                        super.onProgress(bytesWritten,totalSize);
                }
            });
    }

}
