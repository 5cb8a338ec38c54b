/*
 * Two thin wrappers: one builds a prefix from an address and a length, and the other adds that
 * prefix to a builder as a route kept out of the tunnel.
 */
package util;

import android.net.IpPrefix;
import android.net.VpnService;

import java.net.InetAddress;

/**
 * Exclude routes, which VpnService.Builder has from API 33 (TIRAMISU) on. Callers check the
 * version first.
 */
public final class RouteCompat {

    private RouteCompat() {
    }

    public static IpPrefix toIpPrefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    public static void addExcludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }
}
