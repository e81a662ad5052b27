package com.ralvilor.mfa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gms.nativeBridge.NativeBridge;

import nativegame.NativeLibrary;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as it starts itself, for each test, and calls it as the native side does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected ActivityController<AppActivity> app;
    protected AppActivity activity;

    @Before
    public void start() {
        NativeLibrary.reset();
        app = Robolectric.buildActivity(AppActivity.class).setup();
        activity = app.get();
    }

    @After
    public void finish() {
        if (!activity.isDestroyed()) {
            app.destroy();
        }
    }

    // The "result" object of a sync call.
    protected static JSONObject call(String name, String json) throws JSONException {
        return new JSONObject(NativeBridge.call(name, json)).getJSONObject("result");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
