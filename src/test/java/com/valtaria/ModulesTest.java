/*
 * Builds the package's native modules on a ReactApplicationContext whose current activity is a
 * plain Robolectric Activity, then calls two of them directly: one starts a screen named by class
 * with a "params" extra, and the other sets or clears the keep-screen-on flag. Each module is
 * picked by its index in the list that createNativeModules returns, so the tests depend on that
 * order.
 */
package com.valtaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Jobs 1 and 7: the modules that the package hands to the JS host, called as JS calls them. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    Activity home;
    List<NativeModule> modules;

    @Before
    public void createModules() {
        home = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Resuming the context with home makes home its current activity. The started intent is
        // therefore read from home's shadow, and the screen flag is checked on home's window.
        context.onResume(home);
        modules = new ValtariaPackage().createNativeModules(context);
    }

    @Test
    public void startActivityFromJsOpensTheNamedScreenWithParams() {
        MediaRnModule module = (MediaRnModule) modules.get(1);
        module.startActivityFromJS("com.valtaria.Breath", "42");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Breath.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("params"));
        // An unknown class name must raise JSApplicationIllegalArgumentException with a message
        // that names the class; reaching the next line means nothing was thrown.
        try {
            module.startActivityFromJS("com.valtaria.NoSuchScreen", "42");
            throw new AssertionError("an unknown class name must be refused");
        } catch (JSApplicationIllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("NoSuchScreen"));
        }
    }

    @Test
    public void setScreenOnSetsAndClearsTheKeepScreenOnFlag() {
        MediaPlayerClass module = (MediaPlayerClass) modules.get(2);
        module.setScreenOn(true);
        // The main looper is idled before the flags are read, so any change posted to the main
        // thread has already run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        module.setScreenOn(false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
