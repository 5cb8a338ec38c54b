/*
 * Test driver that stands in for Android and the UI. It registers itself as a listener first,
 * builds and creates the service, then passes requests through VpnStateHolder.pendingConfig before
 * sending START. Because callbacks are posted to the main looper, nothing reaches the recorded
 * lists unless pumpUntil runs. pumpUntil advances Robolectric's clock by the real time elapsed, so
 * delayed posts fire on schedule. awaitState searches the recorded state maps from an index, which
 * lets a test skip maps from an earlier attempt. close stops any live session, unhooks the
 * listener and destroys the service.
 */
package com.example.cyberfly;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import bridge.StatusListener;

import com.example.cyberfly.core.LoginRequest;
import com.example.cyberfly.core.VpnStateHolder;
import com.example.cyberfly.service.OpenConnectVpnService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's and the UI's part: builds OpenConnectVpnService as Android would, hands it a
 * LoginRequest through VpnStateHolder and START / STOP intents, and keeps the main looper and
 * Robolectric's clock moving with real time. A listener records (and can print) what the UI sees.
 */
public final class VpnHarness extends StatusListener {
    /** The local ocserv (scripts/local-ocserv.sh), unless -Dvpn.server says otherwise. */
    public static final String SERVER = System.getProperty("vpn.server", "https://127.0.0.1:4443");

    /**
     * Maps in arrival order. Tests take states.size() as a `from` index before starting a new
     * attempt.
     */
    public final List<HashMap<String, Object>> states = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final List<HashMap<String, Object>> stats = new CopyOnWriteArrayList<>();
    public final ServiceController<OpenConnectVpnService> controller;
    public final OpenConnectVpnService service;
    private final boolean print;
    /**
     * Incremented before every command, so each onStartCommand gets a fresh start id starting at
     * 1.
     */
    private int startId;
    /**
     * The time the clock was last advanced to. Each pump moves the clock forward by exactly the
     * time since then.
     */
    private long lastPump = System.nanoTime();

    public VpnHarness(boolean print) {
        // Callbacks run on the main looper, which this thread drives through pumpUntil.
        super(new Handler(Looper.getMainLooper()));
        this.print = print;
        // The listener is added before the service exists, so maps sent during create are recorded
        // too.
        VpnStateHolder.INSTANCE.listeners.add(this);
        controller = Robolectric.buildService(OpenConnectVpnService.class).create();
        service = controller.get();
    }

    /** The pin that scripts/local-ocserv.sh printed for its certificate. */
    public static String serverPin() throws IOException {
        // Throws IOException when the script has not run, for example when target/ocserv/pin is
        // missing.
        return Files.readString(Paths.get("target/ocserv/pin")).trim();
    }

    public void start(LoginRequest request) {
        // The request must be in place before START is handled. A START with nothing pending ends
        // in the missing-parameters error that startErrorsEndInError expects.
        VpnStateHolder.INSTANCE.pendingConfig = request;
        send("START");
    }

    public void send(String action) {
        Intent intent = new Intent(service, OpenConnectVpnService.class);
        // The service is called directly instead of through the system, so the command is handled
        // synchronously on this thread.
        service.onStartCommand(intent.setAction("com.example.cyberfly.action." + action), 0, ++startId);
    }

    /** Runs the main looper with real time until done holds; false after timeoutMs. */
    public boolean pumpUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline uses wall-clock milliseconds, while the clock step uses nanoTime.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long now = System.nanoTime();
            // For example, if 20 ms of real time have passed since the last pump, the looper runs
            // everything due within those 20 ms of simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastPump));
            lastPump = now;
            // done is checked before the deadline, so a condition that becomes true on the final
            // pump still returns true.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** The first state map named state after the first `from` maps, or null after timeoutMs. */
    public HashMap<String, Object> awaitState(String state, int from, long timeoutMs) throws InterruptedException {
        // The pump's result is ignored; the search is run again so that a timeout yields null.
        pumpUntil(() -> find(state, from) != null, timeoutMs);
        return find(state, from);
    }

    public HashMap<String, Object> awaitState(String state) throws InterruptedException {
        return awaitState(state, 0, 20000);
    }

    private HashMap<String, Object> find(String state, int from) {
        // subList requires from to be at most states.size(), or it throws.
        for (HashMap<String, Object> map : states.subList(from, states.size())) {
            if (state.equals(map.get("state"))) return map;
        }
        return null;
    }

    /** Stops what is still running and unhooks the listener. */
    public void close() throws InterruptedException {
        // Only a live session is stopped. Waiting for it to clear keeps a teardown from
        // overlapping the next test.
        if (service.session != null) {
            send("STOP");
            pumpUntil(() -> service.session == null, 20000);
        }
        VpnStateHolder.INSTANCE.listeners.remove(this);
        // The listener is removed before the service is destroyed, so states emitted during
        // destroy are not recorded.
        controller.destroy();
    }

    @Override
    public void onLog(String message) {
        logs.add(message);
        if (print) System.out.println("log   " + message);
    }

    @Override
    public void onState(HashMap<String, Object> state) {
        states.add(state);
        if (print) System.out.println("state " + state);
    }

    @Override
    public void onStats(HashMap<String, Object> map) {
        stats.add(map);
        if (print) System.out.println("stats " + map);
    }
}
