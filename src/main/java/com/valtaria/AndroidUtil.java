/*
 * Exposes to React Native JavaScript, under the name that getName returns, a method that decodes a
 * QR code from an image file and reports the text through one of two callbacks. It also has
 * helpers that emit named device events back to JavaScript. scanImage trims the incoming path,
 * passes it to scanningImage for decoding, and picks the callback by whether a result came back.
 */
package com.valtaria;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class AndroidUtil extends ReactContextBaseJavaModule {
    String TAG = "AndroidUtil";

    public AndroidUtil(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // 在JS中使用此名获取Native模块
        return "AndroidUtilModule";
    }

    @ReactMethod
    public void scanImage(String imagePath, Callback errorCallback, Callback successCallback) {
        try {
            String res = scanningImage(imagePath.substring(7, imagePath.length()));
            Log.d(TAG, "看看识别返回的东西" + res);
            // A null result, which scanningImage also returns for an empty path, goes to
            // errorCallback, so each scan invokes only one of the two callbacks.
            if (res == null) {
                errorCallback.invoke("识别二维码失败");
            } else {
                successCallback.invoke(res);
                Log.d("查看二维码信息", res.toString());
            }

        } catch (IllegalViewOperationException e) {
            errorCallback.invoke("识别二维码失败");
        }
    }

    /**
     * Returns null without decoding when the path is null or empty; otherwise returns the
     * decoder's result for that file.
     */
    protected String scanningImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return QRCodeDecoder.syncDecodeQRCode(path);
    }

    //给rn发送消息
    public void sendMsgToRN(String msg, @Nullable WritableMap params) {
        // Uses this module's own context, so callers need only pass the event name and payload.
        ReactContext reactContext = getReactApplicationContext();
        sendEvent(reactContext, msg, params);
    }


    /**
     * Listeners that JavaScript subscribed under eventName receive params, which may be null.
     */
    public void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        Log.d(TAG, "reactContext=" + reactContext);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, params);
    }
}
