/*
 * A manual driver rather than an assertion test. It connects through VpnHarness with credentials
 * taken from system properties, lets the session run for a number of seconds while every callback
 * is printed, then stops and waits for the session to clear. The pin may be absent, and then the
 * request carries null.
 */
package com.example.cyberfly;

import com.example.cyberfly.core.LoginRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs OpenConnectVpnService as Android and the UI would, printing every state map,
 * log line and stats map, and sends STOP after -Dseconds (default 10). Not part of `mvn test`:
 * mvn -q test -Dtest=RunVpn -Dsurefire.failIfNoSpecifiedTests=false -Dvpn.server=URL
 *     -Duser=NAME -Dpassword=SECRET [-Dpin=pin-sha256:...] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class RunVpn {

    @Test
    public void run() throws Exception {
        VpnHarness vpn = new VpnHarness(true);
        vpn.start(new LoginRequest(VpnHarness.SERVER, System.getProperty("user"),
                System.getProperty("password"), System.getProperty("pin")));
        // The condition never holds, so this simply pumps the looper for the whole period and
        // ignores the false result.
        vpn.pumpUntil(() -> false, Long.getLong("seconds", 10) * 1000);
        System.out.println("sending STOP");
        vpn.send("STOP");
        // This waits up to 30 s for the service to drop its session; close then sends no second
        // STOP if the session is already gone.
        vpn.pumpUntil(() -> vpn.service.session == null, 30000);
        vpn.close();
    }
}
