package com.ralvilor.mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.List;

import nativegame.NativeLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class NetStateTest extends RunningApp {
    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private Network network(int id, int... transports) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        shadowOf(connectivity()).setNetworkCapabilities(network, capabilities);
        return network;
    }

    private static void assertStatus(JSONObject status, boolean hasNetwork, String type) throws Exception {
        assertEquals(hasNetwork, status.getBoolean("hasNetwork"));
        assertEquals(type, status.getString("type"));
    }

    @Test
    public void reportsConnectivityChangesWhileTheActivityLives() throws Exception {
        Network mobile = network(2, NetworkCapabilities.TRANSPORT_CELLULAR);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onAvailable(mobile);
            callback.onAvailable(network(3, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR));
            shadowOf(connectivity()).setNetworkCapabilities(mobile, null);
            callback.onLost(mobile);
        }

        List<JSONObject> events = NativeLibrary.events("setNetworkStatus");
        assertEquals(3, events.size());
        assertStatus(events.get(0), true, "isMobile");
        assertStatus(events.get(1), true, "isWifi");
        assertStatus(events.get(2), false, "none");

        app.destroy();
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void usesTheConnectivityBroadcastBeforeApi24() throws Exception {
        app.destroy();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            start();
            assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
            shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            app.destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        List<JSONObject> events = NativeLibrary.events("setNetworkStatus");
        assertEquals(1, events.size());
        assertStatus(events.get(0), true, "isWifi");
    }
}
