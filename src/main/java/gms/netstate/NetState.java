/*
 * Tracks connectivity and reports it as a setNetworkStatus event through NativeBridge. start
 * registers one listener: a default-network NetworkCallback on API 24 and up, otherwise a
 * NetworkChangeReceiver for connectivity broadcasts. Both listeners reduce the platform state to
 * wifi, mobile or none and call sendMessageNetworkStatus. The static context doubles as the
 * started flag, so start must come before stop, and stop must receive the same Context instance.
 */
package gms.netstate;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import gms.nativeBridge.NativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class NetState {

    /**
     * Non-null exactly while a listener is registered; NetworkCallback reads it and reports
     * nothing while it is null.
     */
    public static Context context = null;
    static NetworkChangeReceiver networkChangeReceiver;
    static ConnectivityManager.NetworkCallback networkCallback;

    //start service observer NetworkStatus
    public static void start(final Context context) {
        // A second start is ignored until stop clears the context, so at most one listener is
        // registered at a time.
        if(NetState.context != null) return;
        NetState.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager) NetState.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new NetworkCallback();
            connectivityManager.registerDefaultNetworkCallback(networkCallback);

        } else {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            networkChangeReceiver = new NetworkChangeReceiver();
            NetState.context.registerReceiver(networkChangeReceiver, intentFilter);
        }
    }

    public static void stop(final Context activity) {
        // Compared by reference, so stop does nothing for any Context other than the one passed to
        // start, and nothing when start was never called.
        if(activity != context) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;

        } else {
            activity.unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }
        NetState.context = null;
    }

    public static void sendMessageNetworkStatus(Boolean isWifi, Boolean isMobile) {
        JSONObject js = new JSONObject();
        try {
            // hasNetwork is true when either flag is set; for type, wifi is checked first, so
            // (true, true) gives type isWifi and (false, false) gives none.
            js.put("hasNetwork", isWifi||isMobile);
            String type = "none";
            if (isWifi) type = "isWifi";
            else if (isMobile) type = "isMobile";
            js.put("type", type);
        } catch (JSONException err) {
            // If a put fails, the event is still dispatched with whatever fields were already
            // added.
            Log.e("sendMessageNetworkStatus", err.getMessage());
        }
        NativeBridge.dispatchEvent("setNetworkStatus", js);
    }

}
