package labels;

/**
 * Stable names of the state codes, used as the "state" of the maps handed to listeners.
 */
public final class StateNames {

    private StateNames() {
    }

    public static String forState(int state) {
        switch (state) {
            case 1: return "idle";
            case 2: return "connecting";
            case 4: return "auth_failed";
            case 6: return "authenticated";
            case 7: return "connected";
            case 8: return "error";
            case 9: return "disconnecting";
            case 10: return "disconnected";
            case 12: return "cert_hash_mismatch";
            case 13: return "reconnecting";
            default: return "unknown";
        }
    }
}
