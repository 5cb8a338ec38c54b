/*
 * Bundles the connectivity manager, the callback and the handler that the service needs to
 * register the callback. It also keeps the registered flag, which makes teardown idempotent.
 */
package network;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.example.cyberfly.service.OpenConnectVpnService;

import util.ServiceHelper;

/**
 * Holds the network callback of the service. The service registers callback on START and sets
 * registered; unregister() undoes that on teardown.
 */
public final class NetworkWatcher {
    public final NetworkCallbackListener callback;
    public final ConnectivityManager connectivityManager;
    /** From API 31 (S) on, the callback follows the best network matching the request. */
    public final boolean bestMatching = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    public final Handler handler;
    /**
     * Set by the service, not by this class. unregister tests it so that a repeated call, or a
     * call made before registering, does nothing.
     */
    public boolean registered;

    public NetworkWatcher(OpenConnectVpnService service, Handler handler, ServiceHelper helper) {
        this.handler = handler;
        this.connectivityManager = service.getSystemService(ConnectivityManager.class);
        this.callback = new NetworkCallbackListener(helper);
    }

    public void unregister() {
        if (!registered) return;
        // The flag is cleared before the system call, so even if that call throws, a later
        // unregister will not try again.
        registered = false;
        connectivityManager.unregisterNetworkCallback(callback);
    }
}
