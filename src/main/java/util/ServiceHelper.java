/*
 * Wraps the service so the network callback can only set underlying networks. It converts one
 * network, or none, into the array form that VpnService takes.
 */
package util;

import android.net.Network;

import com.example.cyberfly.service.OpenConnectVpnService;

/**
 * What the network watcher may do to the service: point its underlying network at the network
 * the system reports, or at null (the system default).
 */
public final class ServiceHelper {
    private final OpenConnectVpnService service;

    public ServiceHelper(OpenConnectVpnService service) {
        this.service = service;
    }

    public void setUnderlyingNetwork(Network network) {
        // Null is passed on as null rather than as an empty array. VpnService reads null as
        // following the system default network, and an empty array as no network at all.
        service.setUnderlyingNetworks(network == null ? null : new Network[] {network});
    }
}
