/*
 * Turns default-network callbacks into NetState status events. Both onAvailable and onLost look up
 * the capabilities of the given network and report wifi, cellular or none, checking wifi first.
 */
package gms.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkCallback extends ConnectivityManager.NetworkCallback {

    public void checkSendMessage(Network network){
        // After NetState.stop clears the context, late callbacks send nothing.
        if(NetState.context == null)
            return;
        ConnectivityManager connectivityManager = (ConnectivityManager) NetState.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        // Capabilities are null when the network is no longer known to the ConnectivityManager,
        // which falls through to reporting none; a network with neither transport, such as
        // ethernet, also reports none.
        if (networkCapabilities != null) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                NetState.sendMessageNetworkStatus(true, false);
                return;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                NetState.sendMessageNetworkStatus(false, true);
                return;
            }
        }
        NetState.sendMessageNetworkStatus(false, false);
    }

    @Override
    public void onAvailable(Network network) {
        checkSendMessage(network);
    }

    @Override
    public void onLost(Network network) {
        checkSendMessage(network);
    }

}
