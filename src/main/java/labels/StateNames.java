/*
 * Maps int state codes to fixed lowercase strings, such as "connected", that do not depend on the
 * display language. Tests match on these strings, for example awaitState("connected").
 */
package labels;

import com.example.cyberfly.core.ConnectionStatus;

/**
 * Stable names of the state codes, used as the "state" of the maps handed to listeners.
 */
public final class StateNames {

    private StateNames() {
    }

    public static String forState(int state) {
        switch (state) {
            case ConnectionStatus.IDLE: return "idle";
            case ConnectionStatus.CONNECTING: return "connecting";
            case ConnectionStatus.AUTH_FAILED: return "auth_failed";
            case ConnectionStatus.AUTHENTICATED: return "authenticated";
            case ConnectionStatus.CONNECTED: return "connected";
            case ConnectionStatus.ERROR: return "error";
            // 9 has no ConnectionStatus constant here. It is the same disconnecting code that
            // StateUtils labels.
            case 9: return "disconnecting";
            case ConnectionStatus.DISCONNECTED: return "disconnected";
            case ConnectionStatus.CERT_HASH_MISMATCH: return "cert_hash_mismatch";
            case ConnectionStatus.RECONNECTING: return "reconnecting";
            // Any unmapped code yields "unknown" rather than throwing.
            default: return "unknown";
        }
    }
}
