/*
 * Static helpers on int state codes: a display label shared by the notification and the "message"
 * of state maps, two disjoint groupings (terminal and session-active), and a null-tolerant concat
 * for log lines. Codes outside the cases fall through to a default label.
 */
package util;

import com.example.cyberfly.core.ConnectionStatus;

/**
 * Labels and groupings of the int state codes of ConnectionStatus, plus 9 (disconnecting), which
 * only the service uses.
 */
public final class StateUtils {

    private StateUtils() {
    }

    /** 通知栏与界面显示的状态文字。 */
    public static String label(int state) {
        // Unlike StateNames, these strings are for display and can be reworded without affecting
        // matching. The default branch covers any unmapped code.
        switch (state) {
            case ConnectionStatus.IDLE: return "未连接";
            case ConnectionStatus.CONNECTING: return "正在连接";
            case ConnectionStatus.AUTH_FAILED: return "认证失败";
            case ConnectionStatus.AUTHENTICATED: return "已认证";
            case ConnectionStatus.CONNECTED: return "已连接";
            case ConnectionStatus.ERROR: return "连接错误";
            case 9: return "正在断开";
            case ConnectionStatus.DISCONNECTED: return "已断开";
            case ConnectionStatus.CERT_HASH_MISMATCH: return "服务器证书不受信任";
            case ConnectionStatus.RECONNECTING: return "正在重连";
            default: return "未知状态";
        }
    }

    /** The "message" of a state map is the same text the notification shows. */
    public static String message(int state) {
        // Kept as a separate method so the map text could diverge from the label later. Today the
        // two are always equal.
        return label(state);
    }

    /**
     * A terminal state ends a session: failures and disconnected. Idle is not terminal, so a
     * STOP in a fresh process still moves the state to disconnected.
     */
    public static boolean isTerminal(int state) {
        // CONNECTED, IDLE and 9 all return false here. After a failure or disconnect the state is
        // terminal, and IDLE counts as a starting point rather than an end.
        return state == ConnectionStatus.AUTH_FAILED || state == ConnectionStatus.ERROR
                || state == ConnectionStatus.DISCONNECTED || state == ConnectionStatus.CERT_HASH_MISMATCH;
    }

    /** States in which a session is working on or holding a tunnel. */
    public static boolean isSessionActive(int state) {
        // This set and the terminal set share no code, so no state is both. IDLE, 9 and every
        // terminal state are outside it.
        return state == ConnectionStatus.CONNECTING || state == ConnectionStatus.AUTHENTICATED
                || state == ConnectionStatus.CONNECTED || state == ConnectionStatus.RECONNECTING;
    }

    /** Concatenates for log lines, with a missing second part left out instead of "null". */
    public static String concat(String first, String second) {
        // first must not be null. For example, concat("a", null) gives "a" and concat("a", "b")
        // gives "ab".
        return second == null ? first : first.concat(second);
    }
}
