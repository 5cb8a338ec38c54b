/*
 * Stand-in for Android's VPN facility on the host (a Robolectric shadow): what the system does and
 * Robolectric does not. protect(int) succeeds, as for an app that holds the VPN, and the
 * underlying networks the service sets are kept for tests to read.
 */
package com.example.cyberfly.host;

import android.net.Network;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class HostVpnService extends ShadowVpnService {
    public Network[] underlyingNetworks;

    @Implementation
    protected boolean protect(int fd) {
        // Ignores fd and never fails, while Android's protect can return false.
        return true;
    }

    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return true;
    }
}
