/*
 * Gives React Native three native modules, each built on the bridge context it receives, and
 * declares no JavaScript modules and no view managers.
 */
package com.valtaria;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates the app's React Native modules: AndroidUtilModule, AndroidModule and MediaPlayerAndroid.
 */
public class ValtariaPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds three new module instances bound to the given context; Arrays.asList
        // returns a fixed-size list, so callers cannot add to it.
        return Arrays.<NativeModule>asList(new AndroidUtil(reactContext), new MediaRnModule(reactContext),
                new MediaPlayerClass(reactContext));
    }

    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
