/*
 * Exposes image-saving helpers and a single shared MediaPlayer to JavaScript under the module name
 * MediaPlayerAndroid. The image paths decode, download, copy, recompress or screen-capture a
 * picture, write it under picPath, a DCIM folder or the app files directory, and then report
 * through an error or success callback; most of them also insert the result into MediaStore and
 * broadcast a media scan. Playback state lives in the MP field: getPrepare, prepareWebMusic or
 * prepareLocalMusic must create or reset it first, playMusic, setPause, stopPlayMusic and
 * getDuration act on whatever it holds, and goBack releases it and sets it to null. setScreenOn
 * separately toggles the keep-screen-on window flag on the current activity.
 */
package com.valtaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.valtaria.util.AppUtils;
import com.valtaria.util.WebConst;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Instance state is only the MP player and the volume fields. The image helpers are static and
 * take their Context or Activity as arguments, while the bridge methods reach the app through
 * getReactApplicationContext or MainApplication.
 */
public class MediaPlayerClass extends ReactContextBaseJavaModule {

    /**
     * Pictures go under external storage in ValtaRia/pictures, and several methods create this
     * directory before writing. The volume field below is fixed at construction: 1 - ln(100 - 80)
     * / ln(100) = 1 - 2.996 / 4.605 ≈ 0.35. Later changes to soundVolume do not move it.
     * soundVolume must stay below MAX_VOLUME, because at 100 the log of zero is negative infinity
     * and the result becomes infinite.
     */
    public static final String picPath = Environment.getExternalStorageDirectory().getPath()+"/ValtaRia/pictures/";

    //    media声音对象
    public MediaPlayer MP;

        //最大就是100，给它一个变量
    int MAX_VOLUME=100;
        //当前的媒体音量
    int soundVolume = 80;
    //因为音量是由0~1控制的，所以我们要进行一个简单的数学公式对音量值进行计算赋值
    final float volume = (float) (1 - (Math.log(MAX_VOLUME - soundVolume) / Math.log(MAX_VOLUME)));

    public MediaPlayerClass(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this string, and MediaRnModule registers under a
        // different one, AndroidModule.
        return "MediaPlayerAndroid";
    }

    /**
     * Emits an integer payload to JavaScript listeners of eventName through the device event
     * emitter.
     */
    public static void sendEvent(ReactContext reactContext, String eventName, int param) {
      reactContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit(eventName, param);
    }

    @ReactMethod
    public void tryCallBack(Callback errorCallBack,Callback successCallBack){
        try{
            Bitmap bitmap = BitmapFactory.decodeResource(getReactApplicationContext().getResources(),R.drawable.download_qr_code);
            Boolean isSuccess=MediaPlayerClass.saveImageToGallery(getReactApplicationContext(),bitmap,"QQcode.jpg");
            if(isSuccess){
                successCallBack.invoke("图片已保存，可在相册中查看");
            }else{
                errorCallBack.invoke("保存图片失败，请稍后重试");
            }
        }catch (IllegalViewOperationException e){
            errorCallBack.invoke("保存图片失败，请稍后重试");
        }
    }

    @ReactMethod
    public void saveWXImage(final Callback errorCallBack, final Callback successCallBack) {
        File file = new File(picPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        final File WXImage = new File(picPath + "WXcode.jpg");
        String url = WebConst.WXcodeImageUrl;
        AppUtils.newHttpClient().get(url, new RangeFileAsyncHttpResponseHandler(WXImage) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Any HTTP or network failure reports through the error callback only.
                errorCallBack.invoke("保存图片失败，请稍后重试");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                try {
                    // Inserting into MediaStore copies the file into the gallery. A
                    // FileNotFoundException is only logged, and success is still reported after
                    // the scan broadcast below.
                    MediaStore.Images.Media.insertImage(MainApplication.context.getContentResolver(), WXImage.getAbsolutePath(), picPath + "WXcode.jpg", null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.fromFile(WXImage);
                // The scan broadcast asks the media scanner to index the file at its own path as
                // well.
                MainApplication.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                successCallBack.invoke("图片已保存，可在相册中查看");
            }
        });
    }

    @ReactMethod
    public void compressImg(String imagePath,Callback errorCallBack,Callback successCallBack){
        imagePath=imagePath.substring(7,imagePath.length());
        try{
            FileInputStream input = new FileInputStream(imagePath);
            // decodeStream returns null for data it cannot decode. compressImage then throws on
            // the null bitmap, and the catch turns that into the error callback.
            Bitmap bitmap= BitmapFactory.decodeStream(input);
            input.close();

            // The image goes through lossy recompression, and those bytes are written as they are.
            byte[] resBytes=compressImage(bitmap);
            
            File file = new File(picPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String imgName="upPic.jpg";
            String outputPath = MainApplication.getAppContext().getFilesDir().getAbsolutePath();
            // The success callback hands JavaScript this exact string, so whatever is built here
            // is the path it will read.
            String filePath = outputPath + imgName;
            File output = new File(filePath);
            // FileOutputStream truncates an existing file, so each call replaces the previous
            // upPic.jpg.
            FileOutputStream fOut = new FileOutputStream(output);

            fOut.write(resBytes);
            fOut.flush();
            fOut.close();

            successCallBack.invoke(filePath);
        }catch (Exception e){
            e.printStackTrace();
            errorCallBack.invoke("选取图片失败");
        }
    }

    /**
     * The image is encoded as JPEG at 100, then 90, 80 and so on, until the result is 100 KB or
     * less. Because of integer division, up to 103423 bytes still passes. For example, 250 KB at
     * 100, 120 KB at 90 and 95 KB at 80 stops after quality 80. The JPEG bytes are returned.
     */
    public static byte[] compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 90;
        // The size is measured in whole kilobytes after each encode. options already holds the
        // next quality to try when the loop repeats.
        while( baos.toByteArray().length / 1024>100) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        return baos.toByteArray();
    }

    @ReactMethod
    public void savePersonCode(final Callback errorCallBack,final Callback successCallBack) {
        try {
            // The capture reads the decor view's drawing cache, so it runs on the UI thread, 1 ms
            // later. The catch below only covers scheduling; exceptions thrown inside run() are
            // not caught there.
            Handler handler=new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With no current activity, captureScreen catches the resulting exception and
                    // returns null, so the error callback fires.
                    Bitmap bitmap = captureScreen(getCurrentActivity());
                    Boolean isSuccess = false;
                    if (bitmap != null) {
                        isSuccess = MediaPlayerClass.saveBitmap(MainApplication.getAppContext(), bitmap, "personCode.jpg");
                    }
                    if (isSuccess) {
                        successCallBack.invoke("图片已保存，可在相册中查看");
                    } else {
                        errorCallBack.invoke("保存图片失败，请稍后重试");
                    }
                }
            },1);
        } catch (Exception e) {
            errorCallBack.invoke("保存图片失败，请稍后重试");
        }
    }

    @ReactMethod
    public void setScreenOn(Boolean keepOn) {
        try {
            final Activity activity = getCurrentActivity();
            if (activity != null) {
                if (keepOn) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }});
                    } else {
                          activity.runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                  }});
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The old drawing cache is destroyed before caching is enabled, so getDrawingCache builds a
     * new bitmap of the current decor view instead of returning an earlier one. Any exception,
     * including one from a null activity, results in null.
     */
    public static Bitmap captureScreen(Activity activity) {
        try {
            activity.getWindow().getDecorView().destroyDrawingCache();
            activity.getWindow().getDecorView().setDrawingCacheEnabled(true);
            Bitmap bmp = activity.getWindow().getDecorView().getDrawingCache();

            return bmp;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes in three steps: a JPEG file under picPath, a MediaStore insert, then a scan
     * broadcast. It returns false if writing fails or if the insert throws FileNotFoundException,
     * and true otherwise.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bmp, String imgName) {
        // 首先保存图片
        File file = new File(picPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File imageFile = new File(file, imgName);
        // An existing file with the same name is deleted first, so repeated saves of one name keep
        // only the newest image.
        if (imageFile.exists()) {
            imageFile.delete();
        }

        Log.d("查看路径",picPath);
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // 其次把文件插入到系统图库
        try {

            // The gallery copy gets the title picPath+imgName. Only FileNotFoundException is
            // handled here.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    imageFile.getAbsolutePath(),picPath+imgName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // 最后通知图库更新
        Uri uri = Uri.fromFile(imageFile);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return true;
    }

    /**
     * Chooses the target path from Build.BRAND. Two exact brand strings map to DCIM/Camera, and
     * every other brand maps to the DCIM root. equals is case-sensitive, so a brand reported in
     * different letter case takes the default path.
     */
    public static boolean saveBitmap(Context context, Bitmap bmp,String picName) {
        Log.d("MediaPlayerClass","Build.BRAND============"+Build.BRAND);
        String storePath = "";

        if(Build.BRAND.equals("xiaomi")){ // 小米手机

          storePath =  Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + picName ;
        }else if(Build.BRAND.equals("Huawei")){  //华为手机

          storePath =  Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + picName;
       }else{//其它手机
          storePath =  Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + picName;
       }

        File imageFile = new File(storePath);
        // A file already at the target path is removed, so the new capture replaces it.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // The image is saved as JPEG at quality 90. If compress reports failure, the stream is
            // closed and false is returned, with no gallery insert and no broadcast.
            boolean isOK = bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            if (isOK) {

                fos.flush();
                fos.close();

                MediaStore.Images.Media.insertImage(context.getContentResolver(),
                        imageFile.getAbsolutePath(),picName, null);

            } else {
                fos.close();
                return false;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+storePath)));
        return true;
    }

    @ReactMethod
    public void getPrepare(int musicType){   //音乐类型 1呼吸引导音乐
        if (musicType == 1){
            try {
                // The previous player, if any, is released before it is replaced.
                if (MP != null) {
                    MP.release();
                }
                //读取raw资源中的呼吸音乐breath.mp3
                MP = MediaPlayer.create(getReactApplicationContext(),R.raw.breath);
                MP.prepare();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @ReactMethod
    public void prepareWebMusic(String musicUrl,Callback errorCallBack,Callback successCallBack){
        if(MP!=null){
            // reset returns the player to the idle state, which setDataSource requires before a
            // new source can be set.
            MP.reset();
            try{
                MP.setDataSource(getReactApplicationContext(),Uri.parse(musicUrl));
                MP.prepare();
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
    public void playMusic() {

        try{
            // Before any prepare, or after goBack, start throws on the null MP. On an unprepared
            // player it throws an illegal-state error. Either way the error is only logged and
            // JavaScript gets no callback.
            MP.start();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @ReactMethod
    public void stopPlayMusic() {
        // Before any prepare, and after goBack until a prepare method runs again, MP is null and
        // these calls do nothing.
        if (MP != null) {
            MP.stop();
        }
    }

    @ReactMethod
    public void setPause(){
        if (MP != null) {
            MP.pause();
        }
    }

    @ReactMethod
    public void getDuration(){
        if (MP != null) {
            MP.getDuration();
        }
    }

    @ReactMethod
    public void goBack() {
        if (MP != null) {
            // The order is stop, release, then null, so the next prepare call builds a fresh
            // player. stop throws on a player that never prepared; it is released all the same.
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
    public void saveImagetoLocal(String imageUrl, final Callback errorCallBack, final Callback successCallBack){
      if(imageUrl.startsWith("http://")||imageUrl.startsWith("https://")){
        File file = new File(picPath);
        if (!file.exists()) {
            file.mkdirs();
        }
                // The name has millisecond resolution, so two saves in the same millisecond share
                // a name and the later one overwrites the earlier.
                final String imgName = String.valueOf((new Date()).getTime());

                final File imageFile = new File(picPath + imgName);

                AppUtils.newHttpClient().get(imageUrl, new RangeFileAsyncHttpResponseHandler(imageFile) {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        errorCallBack.invoke("保存图片失败，请稍后重试");
                        Log.d("保存图片","保存失败1");
                        // Failure is shown twice, through the error callback and through a short
                        // toast.
                        Toast.makeText(MainApplication.getAppContext(), "保存图片失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        try {
                            MediaStore.Images.Media.insertImage(MainApplication.getAppContext().getContentResolver(), imageFile.getAbsolutePath(), picPath + imgName, null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        Uri uri = Uri.fromFile(imageFile);
                        MainApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        successCallBack.invoke("图片已保存，可在相册中查看");
                        Log.d("保存图片","保存成功1");
                        Toast.makeText(MainApplication.getAppContext(), "图片已保存，可在相册中查看", Toast.LENGTH_SHORT).show();
                    }
                });
            }else{
                try {
                    imageUrl=imageUrl.substring(7,imageUrl.length());

                    int bytesum = 0;
                    int byteread = 0;
                    File oldfile = new File(imageUrl);
                    String imgName = String.valueOf((new Date()).getTime());
                    String newPath = picPath+imgName;
                    File newFile = new File(newPath);

                    // When the source file does not exist, nothing is written and neither callback
                    // is invoked.
                    if (oldfile.exists()) { //文件存在时
                        InputStream inStream = new FileInputStream(imageUrl); //读入原文件
                        FileOutputStream fs = new FileOutputStream(newPath);
                        byte[] buffer = new byte[1444];
                        // read returns the number of bytes it filled, and -1 at end of stream.
                        // Writing only byteread bytes keeps the last, partly filled chunk from
                        // adding stale buffer bytes, and bytesum is the running total copied.
                        while ( (byteread = inStream.read(buffer)) != -1) {
                            bytesum += byteread; //字节数 文件大小
                            System.out.println(bytesum);
                            fs.write(buffer, 0, byteread);
                        }
                        inStream.close();
                        fs.close();
                                try {
                                    // A failed MediaStore insert is only logged. The scan
                                    // broadcast and success report below still run.
                                    MediaStore.Images.Media.insertImage(MainApplication.getAppContext().getContentResolver(), newFile.getAbsolutePath(), newPath, null);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                Uri uri = Uri.fromFile(newFile);
                                MainApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                successCallBack.invoke("图片已保存，可在相册中查看");
                                Log.d("保存图片","保存成功2");
                                Toast.makeText(MainApplication.getAppContext(), "图片已保存，可在相册中查看", Toast.LENGTH_SHORT).show();
                            }
                    } catch (Exception e) {
                        System.out.println("复制单个文件操作出错");
                        e.printStackTrace();
                        errorCallBack.invoke("保存图片失败，请稍后重试");
                        Log.d("保存图片","保存失败2");
                        Toast.makeText(MainApplication.getAppContext(), "保存图片失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
            }

    }

}
