/*
 * Handles connectivity broadcasts below API 24: each broadcast reads the current active network
 * and reports it to NetState as wifi, mobile or none.
 */
package gms.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network, or an active network of any other type, falls through to reporting
        // none.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                NetState.sendMessageNetworkStatus(true, false);
                return;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                NetState.sendMessageNetworkStatus(false, true);
                return;
            }
        }

        NetState.sendMessageNetworkStatus(false, false);
    }

}
