/*
 * End-to-end tests that drive the service through VpnHarness against a live local ocserv, using
 * its certificate pin. They check the sequence of state maps, how the interface is configured, the
 * notification, the failure states, stopping, traffic figures, reconnecting and tracking of the
 * underlying network. Every test gets a new harness, and the @After close stops any session still
 * running. Tests that start twice first wait for the session to clear, then search from the
 * current state count so that maps from the first attempt are skipped.
 */
package com.example.cyberfly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.Network;
import android.os.Looper;

import com.example.cyberfly.VpnHarness;
import com.example.cyberfly.core.LoginRequest;
import com.example.cyberfly.core.VpnStateHolder;
import com.example.cyberfly.host.HostVpnBuilder;
import com.example.cyberfly.host.HostVpnService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** The service's jobs end to end, against the local ocserv (scripts/local-ocserv.sh). */
@RunWith(RobolectricTestRunner.class)
public class OpenConnectVpnServiceTest {
    private static final String USER = "test";
    private static final String PASSWORD = "test123";

    private final VpnHarness vpn = new VpnHarness(false);

    @After
    public void close() throws Exception {
        // close sends STOP only when a session remains, so tests that already stopped are not
        // stopped again.
        vpn.close();
    }

    private HashMap<String, Object> connect() throws Exception {
        vpn.start(new LoginRequest(VpnHarness.SERVER, USER, PASSWORD, VpnHarness.serverPin()));
        HashMap<String, Object> connected = vpn.awaitState("connected");
        // On failure, the message shows every state map seen so far.
        assertNotNull(vpn.states.toString(), connected);
        return connected;
    }

    private List<Object> stateNames() {
        return vpn.states.stream().map(map -> map.get("state")).collect(Collectors.toList());
    }

    private Notification notification() {
        NotificationManager manager = vpn.service.getSystemService(NotificationManager.class);
        // The service's notification is read back by id 1.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void connectsAndConfiguresTheInterface() throws Exception {
        HashMap<String, Object> connected = connect();
        // Connecting appears twice before authentication, and nothing comes between authenticated
        // and connected.
        assertEquals(List.of("connecting", "connecting", "authenticated", "connected"), stateNames());
        assertEquals(VpnHarness.SERVER, connected.get("server"));
        assertTrue((Long) connected.get("connectedAt") > 0);
        assertTrue(vpn.logs.contains("自动选择 Group:: group-a"));

        // The builder's private fields are read by reflection, so these checks depend on
        // HostVpnBuilder's field names.
        Object builder = HostVpnBuilder.lastEstablished;
        String addresses = ReflectionHelpers.getField(builder, "mAddresses").toString();
        // The addresses, routes and DNS values checked here must match what the local ocserv hands
        // out.
        assertTrue(addresses, addresses.contains("192.0.2.") && addresses.contains("2001:db8:1:"));
        String routes = ReflectionHelpers.getField(builder, "mRoutes").toString();
        assertTrue(routes, routes.contains("198.51.100.0/24") && routes.contains("203.0.113.0/24"));
        String config = ReflectionHelpers.getField(builder, "mConfig").toString();
        assertTrue(config, config.contains("192.0.2.53") && config.contains("vpn.example"));

        Notification notification = notification();
        assertEquals("已连接 · " + VpnHarness.SERVER,
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("断开", notification.actions[0].title.toString());
        // An ongoing notification cannot be swiped away while the tunnel is up.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void loginFailuresEndInAuthFailed() throws Exception {
        vpn.start(new LoginRequest(VpnHarness.SERVER, USER, "wrong", VpnHarness.serverPin()));
        // ocserv asks for the password again, with "Login failed." in the form's message.
        assertEquals("用户名或密码错误，或套餐已到期", vpn.awaitState("auth_failed").get("detail"));
        // The session must clear before a new START, or the second request would meet the first
        // session.
        vpn.pumpUntil(() -> vpn.service.session == null, 5000);

        int from = vpn.states.size();
        // A username of only a space counts as unset, so it fails before reaching the server.
        vpn.start(new LoginRequest(VpnHarness.SERVER, " ", PASSWORD, VpnHarness.serverPin()));
        assertEquals("未设置用户名", vpn.awaitState("auth_failed", from, 20000).get("detail"));
    }

    @Test
    public void untrustedCertificateEndsInCertMismatch() throws Exception {
        // With no pin, the self-signed certificate is refused, and the map carries the server's
        // own pin for the user to trust.
        vpn.start(new LoginRequest(VpnHarness.SERVER, USER, PASSWORD, null));
        HashMap<String, Object> rejected = vpn.awaitState("cert_hash_mismatch");
        assertEquals(VpnHarness.serverPin(), rejected.get("certHash"));
        assertEquals("signer not found", rejected.get("certReason"));
        assertEquals(false, rejected.get("certPinMismatch"));
        vpn.pumpUntil(() -> vpn.service.session == null, 5000);

        int from = vpn.states.size();
        // A pin other than the server's fails as a pin mismatch, not as an untrusted signer.
        vpn.start(new LoginRequest(VpnHarness.SERVER, USER, PASSWORD, "pin-sha256:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        assertEquals(true, vpn.awaitState("cert_hash_mismatch", from, 20000).get("certPinMismatch"));
    }

    @Test
    public void stopDisconnectsAndStopsTheService() throws Exception {
        connect();
        vpn.send("STOP");
        assertNotNull(vpn.awaitState("disconnected"));
        List<Object> names = stateNames();
        // Disconnecting comes directly before the final disconnected state.
        assertEquals("disconnecting", names.get(names.size() - 2));
        // The service stops itself only after the session ends, so this waits for that rather than
        // checking at once.
        vpn.pumpUntil(() -> shadowOf(vpn.service).isStoppedBySelf(), 5000);
        assertNull(vpn.service.session);
        assertTrue(shadowOf(vpn.service).isStoppedBySelf());

        // STOP with no session: the state goes to disconnected (10) and the service stops.
        VpnStateHolder.INSTANCE.setState(com.example.cyberfly.core.ConnectionStatus.of(7, null, null));
        int from = vpn.states.size();
        vpn.send("STOP");
        assertNotNull(vpn.awaitState("disconnected", from, 5000));
    }

    @Test
    public void startErrorsEndInError() throws Exception {
        // A scheme other than https is rejected before any connection attempt.
        vpn.start(new LoginRequest("ftp://vpn.test", USER, PASSWORD, null));
        assertEquals("服务器地址无效: ftp://vpn.test", vpn.awaitState("error").get("detail"));
        vpn.pumpUntil(() -> vpn.service.session == null, 5000);

        int from = vpn.states.size();
        // START again without a new request: the earlier one has already been used, so this fails
        // for missing parameters.
        vpn.send("START");
        assertEquals("缺少连接参数", vpn.awaitState("error", from, 5000).get("detail"));

        from = vpn.states.size();
        // A null intent, with an unused start id, is treated as a start the app did not ask for.
        vpn.service.onStartCommand(null, 0, 99);
        assertTrue(((String) vpn.awaitState("error", from, 5000).get("detail")).startsWith("请在 CyberFly 中手动连接"));
    }

    @Test
    public void trafficFiguresReachListeners() throws Exception {
        connect();
        // The refresh loop asks for figures at once when connected, then every 30 s.
        assertTrue(vpn.pumpUntil(() -> vpn.service.session.lastStatsTime > 0, 5000));
        // A packet written to the interface is what an app sends through the tunnel: UDP from the
        // tunnel's own IPv4 address to itself, so it stays on this machine.
        List<LinkAddress> addresses = ReflectionHelpers.getField(HostVpnBuilder.lastEstablished, "mAddresses");
        // The first address is the IPv4 one checked in connectsAndConfiguresTheInterface;
        // getAddress gives its 4 raw bytes.
        byte[] self = addresses.get(0).getAddress().getAddress();
        byte[] packet = new byte[1000];
        // The IPv4 header: 0x45 is version 4 with a 5-word, 20-byte header; bytes 2–3 are the
        // total length, 1000; byte 8 is a TTL of 64; byte 9 is protocol 17.
        packet[0] = 0x45;
        packet[2] = (byte) (1000 >> 8);
        packet[3] = (byte) 1000;
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(self, 0, packet, 12, 4);
        System.arraycopy(self, 0, packet, 16, 4);
        int sum = 0;
        // The checksum is the one's-complement sum of the ten 16-bit header words, taken while
        // bytes 10–11 are still zero, with the carry folded back in.
        for (int i = 0; i < 20; i += 2) sum += ((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff);
        sum = ~((sum & 0xffff) + (sum >> 16));
        packet[10] = (byte) (sum >> 8);
        packet[11] = (byte) sum;
        // UDP source and destination ports are both 9, and the UDP length is 980, which is 1000
        // minus the 20-byte IP header.
        packet[21] = packet[23] = 9;
        packet[24] = (byte) (980 >> 8);
        packet[25] = (byte) 980;
        try (FileOutputStream tun = new FileOutputStream(HostVpnBuilder.lastInterface)) {
            tun.write(packet);
        }
        // Skipping 30 s of simulated time triggers the next refresh, which should count the
        // written packet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        vpn.pumpUntil(() -> !vpn.stats.isEmpty() && (Long) last(vpn.stats).get("txRate") > 0, 5000);
        HashMap<String, Object> stats = last(vpn.stats);
        assertTrue(vpn.stats.toString(), (Long) stats.get("txBytes") >= 1000 && (Long) stats.get("txRate") > 0);

        vpn.send("STOP");
        vpn.awaitState("disconnecting");
        // By the time disconnecting is seen, the last stats map already shows zero bytes.
        assertEquals(0L, last(vpn.stats).get("txBytes"));
    }

    private static HashMap<String, Object> last(List<HashMap<String, Object>> maps) {
        // maps must not be empty.
        return maps.get(maps.size() - 1);
    }

    @Test
    public void reconnectsAfterTheServerDrops() throws Exception {
        Object connectedAt = connect().get("connectedAt");
        int from = vpn.states.size();
        // occtl drops the session on the server through its control socket, while the client keeps
        // running.
        new ProcessBuilder("occtl", "-s", "target/ocserv/occtl.sock", "disconnect", "user", USER)
                .start().waitFor();
        assertEquals("第 1 次重连", vpn.awaitState("reconnecting", from, 20000).get("detail"));
        // connectedAt is unchanged after the reconnect, so the reconnect continues the original
        // session instead of starting a new one.
        assertEquals(connectedAt, vpn.awaitState("connected", from, 30000).get("connectedAt"));
    }

    @Test
    public void firstAttemptFailureIsNotRetried() throws Exception {
        // Nothing listens on port 1, so the first handshake fails outright.
        vpn.start(new LoginRequest("https://127.0.0.1:1", USER, PASSWORD, null));
        assertEquals("认证握手失败（网络或服务器错误）", vpn.awaitState("error").get("detail"));
        assertFalse(stateNames().contains("reconnecting"));
    }

    @Test
    public void underlyingNetworkFollowsTheSystem() throws Exception {
        vpn.start(new LoginRequest("https://127.0.0.1:1", USER, PASSWORD, null));
        ConnectivityManager manager = vpn.service.getSystemService(ConnectivityManager.class);
        // The callback is registered once START is handled, even though this attempt will fail.
        assertTrue(shadowOf(manager).getNetworkCallbacks().contains(vpn.service.networkWatcher.callback));

        HostVpnService host = Shadow.extract(vpn.service);
        // 100 and 101 are two distinct fake networks.
        Network wifi = ShadowNetwork.newInstance(100);
        vpn.service.networkWatcher.callback.onAvailable(wifi);
        assertEquals(List.of(wifi), List.of(host.underlyingNetworks));
        // Losing a network that is not current leaves the underlying network as it was.
        vpn.service.networkWatcher.callback.onLost(ShadowNetwork.newInstance(101));
        assertEquals(List.of(wifi), List.of(host.underlyingNetworks));
        vpn.service.networkWatcher.callback.onLost(wifi);
        // Losing the current network resets the underlying network to null, which means the
        // default.
        assertNull(host.underlyingNetworks);

        vpn.pumpUntil(() -> vpn.service.session == null, 20000);
        // Once the failed session ends, the callback is unregistered.
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }
}
