/*
 * Runs on the service handler and routes one payload by kind. Kind 0 goes to service.reportState
 * together with the session that produced it. Any other kind is published as traffic only while
 * that session is still the service's current one. The session thread builds the task, so the
 * payload's type and kind must agree.
 */
package dispatch;

import com.example.cyberfly.core.ConnectionStatus;
import com.example.cyberfly.core.TrafficSnapshot;
import com.example.cyberfly.core.VpnSession;
import com.example.cyberfly.service.OpenConnectVpnService;

/**
 * Carries a library callback's result from the session thread to the service handler. Kind 0 is
 * a ConnectionStatus, kind 1 a TrafficSnapshot.
 */
public final class DispatchTask implements Runnable {
    private final OpenConnectVpnService service;
    private final VpnSession session;
    private final Object payload;
    private final int kind;

    public DispatchTask(OpenConnectVpnService service, VpnSession session, Object payload, int kind) {
        this.service = service;
        this.session = session;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 0 is cast to TrafficSnapshot, so a mismatched payload fails here
        // with ClassCastException.
        if (kind == 0) {
            // States are not checked against service.session here; the session is passed along
            // instead.
            service.reportState(session, (ConnectionStatus) payload);
        } else if (service.session == session) {
            // Figures of a replaced session are dropped, like its states.
            service.controller.publishStats((TrafficSnapshot) payload);
        }
    }
}
