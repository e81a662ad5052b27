package com.ralvilor.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import gms.nativeBridge.NativeBridge;

import java.util.concurrent.atomic.AtomicReference;

import nativegame.NativeLibrary;

import org.json.JSONObject;
import org.junit.Test;

public class NativeBridgeTest extends RunningApp {
    @Test
    public void routesSyncAndAsyncCallsAndEvents() throws Exception {
        JSONObject reply = new JSONObject(NativeBridge.call("BuildData_getVersionName", "{}"));
        assertEquals("1.0", reply.getJSONObject("result").getString("result"));

        assertEquals("{}", NativeBridge.callAsync("PurchasesService.initProducts",
                "{\"productIds\":[\"com.ralvilor.mfa.coins\"]}", 7));
        assertEquals("{}", NativeBridge.callAsync("PurchasesService.initProducts", "{\"productIds\":[]}", 8));
        assertEquals(1, NativeLibrary.callbacks(7).size());
        assertEquals(1, NativeLibrary.callbacks(8).size());

        NativeBridge.dispatchEvent("levelDone", new JSONObject().put("level", 3));
        assertEquals(3, NativeLibrary.events("levelDone").get(0).getInt("level"));
    }

    @Test
    public void unknownNamesAndFailingCallsAnswerErrors() throws Exception {
        assertEquals("{\"error\":\"NativeBridge X not found\"}", NativeBridge.call("X", "{}"));
        assertEquals("{\"error\":\"NativeBridge X not found\"}", NativeBridge.callAsync("X", "{}", 1));

        String broken = new JSONObject(NativeBridge.call("generateUUID", "not json")).getString("error");
        assertTrue(broken, broken.startsWith("NativeBridge generateUUID call error: "));
        broken = new JSONObject(NativeBridge.callAsync("ui_alert_view", "not json", 2)).getString("error");
        assertTrue(broken, broken.startsWith("NativeBridge ui_alert_view call error: "));
    }

    @Test
    public void callWithPrepareGivesALooperToAThreadWithoutOne() throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        AtomicReference<Looper> before = new AtomicReference<>();
        AtomicReference<Looper> after = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            before.set(Looper.myLooper());
            reply.set(NativeBridge.callWithPrepare("BuildData_getVersionCode", "{}"));
            after.set(Looper.myLooper());
        });
        thread.start();
        thread.join(5000);

        assertNull(before.get());
        assertNotNull(after.get());
        assertEquals("1", new JSONObject(reply.get()).getJSONObject("result").getString("result"));
        // A thread that has a looper keeps it.
        assertEquals("1", call("BuildData_getVersionCode", "{}").getString("result"));
        assertEquals("{\"result\":{\"result\":\"1\"}}", NativeBridge.callWithPrepare("BuildData_getVersionCode", "{}"));
    }
}
