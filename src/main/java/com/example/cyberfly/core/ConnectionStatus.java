/*
 * Immutable snapshot of a VPN connection state, with its server, detail text and certificate data,
 * which toMap flattens into a string-keyed map for status listeners.
 */
package com.example.cyberfly.core;

import labels.StateNames;
import util.StateUtils;

import java.util.HashMap;

public final class ConnectionStatus {

    /**
     * State codes are plain ints with gaps between them, and toMap sends a name and a message
     * derived from the code through StateNames and StateUtils instead of the raw number.
     */
    public static final int IDLE = 1;
    public static final int CONNECTING = 2;
    public static final int AUTH_FAILED = 4;
    public static final int AUTHENTICATED = 6;
    public static final int CONNECTED = 7;
    public static final int ERROR = 8;
    public static final int DISCONNECTED = 10;
    public static final int CERT_HASH_MISMATCH = 12;
    public static final int RECONNECTING = 13;

    public final int state;
    public final String server;
    public final String detail;
    public final long connectedAt;
    public final String certHash;
    public final String certReason;
    public final boolean certPinMismatch;

    public ConnectionStatus(int state, String server, String detail, long connectedAt,
            String certHash, String certReason, boolean certPinMismatch) {
        this.state = state;
        this.server = server;
        this.detail = detail;
        this.connectedAt = connectedAt;
        this.certHash = certHash;
        this.certReason = certReason;
        this.certPinMismatch = certPinMismatch;
    }

    /**
     * Shortcut for ordinary state changes: connectedAt is 0 and the three certificate fields are
     * empty; in the shown code those fields are filled only for the CERT_HASH_MISMATCH report.
     */
    public static ConnectionStatus of(int state, String server, String detail) {
        return new ConnectionStatus(state, server, detail, 0, null, null, false);
    }

    /** 把状态转换为键值表，供监听器分发。 */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("state", StateNames.forState(state));
        map.put("message", StateUtils.message(state));
        map.put("server", server);
        map.put("detail", detail);
        map.put("connectedAt", connectedAt);
        map.put("certHash", certHash);
        map.put("certReason", certReason);
        map.put("certPinMismatch", certPinMismatch);
        return map;
    }
}
