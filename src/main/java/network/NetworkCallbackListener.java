/*
 * Tracks a single current network. An available network always becomes current and is pushed to
 * the helper. A lost network clears the helper only when it is the one tracked.
 */
package network;

import android.net.ConnectivityManager;
import android.net.Network;

import util.ServiceHelper;

/**
 * Keeps the service's underlying network on the network the system reports. Losing a network
 * other than the current one changes nothing; losing the current one hands back to the default.
 */
public final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
    private final ServiceHelper helper;
    /**
     * The last network reported available. It is null before the first report and after that
     * network is lost.
     */
    private Network current;

    public NetworkCallbackListener(ServiceHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onAvailable(Network network) {
        current = network;
        helper.setUnderlyingNetwork(network);
    }

    @Override
    public void onLost(Network network) {
        // On a null current, equals returns false, so a loss reported before any availability is
        // ignored.
        if (network.equals(current)) {
            current = null;
            helper.setUnderlyingNetwork(null);
        }
    }
}
