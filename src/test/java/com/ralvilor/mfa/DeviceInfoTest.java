package com.ralvilor.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Insets;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.Surface;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class DeviceInfoTest extends RunningApp {
    @Test
    public void answersTheDeviceFacts() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1000000);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Movistar");
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 7");
        ShadowBuild.setVersionRelease("12");
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        Locale.setDefault(new Locale("es", "MX"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals(4096, call("DeviceInfo_getDeviceRam", "{}").getInt("result"));
            assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE / 1024 / 1024, call("DeviceInfo_getFreeSpace", "{}").getInt("result"));
            assertTrue(call("DeviceInfo_getUsedRam", "{}").getLong("result") > 0);
            assertEquals("Acme Phone 7", call("DeviceInfo_getModel", "{}").getString("result"));
            assertEquals("12", call("DeviceInfo_getSystemVersion", "{}").getString("result"));
            assertEquals("es_MX", call("DeviceInfo_getLocale", "{}").getString("result"));
            assertEquals("MX", call("DeviceInfo_getCountryCode", "{}").getString("result"));
            assertEquals("es", call("DeviceInfo_getLanguageCode", "{}").getString("result"));
            assertEquals("Movistar", call("DeviceInfo_getCarrierName", "{}").getString("result"));
            assertEquals("+0530", call("DeviceInfo_getTimeZone", "{}").getString("result"));
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void idfaIsFetchedInTheBackgroundAtStart() throws Exception {
        String idfa = "";
        for (int i = 0; i < 100 && idfa.isEmpty(); i++) {
            Thread.sleep(50);
            idfa = call("DeviceInfo_getIDFA", "{}").getString("result");
        }
        assertTrue(idfa, idfa.matches("[0-9a-f-]{36}"));
    }

    @Test
    public void appsFlyerUIDIsTheSameOnEveryCall() throws Exception {
        String uid = call("DeviceInfo_getAppsFlyerUID", "{}").getString("result");

        assertFalse(uid.isEmpty());
        assertEquals(uid, call("DeviceInfo_getAppsFlyerUID", "{}").getString("result"));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void screenOfALandscapeTabletWithANotch() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The window manager puts the display's cutout into the window's insets state.
        Object state = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "getInsetsController"),
                "getState");
        ReflectionHelpers.callInstanceMethod(state, "setDisplayCutout",
                ReflectionHelpers.ClassParameter.from(DisplayCutout.class, new DisplayCutout(Insets.of(80, 0, 0, 0), null, null, null, null)));
        activity.getWindow().getDecorView().requestApplyInsets();
        idle();

        assertTrue(call("DeviceInfo_isTablet", "{}").getBoolean("result"));
        assertTrue(call("DeviceInfo_isNotchLeft", "{}").getBoolean("result"));
        assertEquals(80, call("DeviceInfo_notchSize", "{}").getInt("result"));
    }

    @Test
    @Config(qualifiers = "land")
    public void notchIsOnTheRightWhenTurnedTheOtherWay() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);

        assertFalse(call("DeviceInfo_isNotchLeft", "{}").getBoolean("result"));
        assertFalse(call("DeviceInfo_isTablet", "{}").getBoolean("result"));
    }
}
