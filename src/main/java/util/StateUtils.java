package util;

/**
 * Labels and groupings of the int state codes of ConnectionStatus, plus 9 (disconnecting), which
 * only the service uses.
 */
public final class StateUtils {

    private StateUtils() {
    }

    /** 通知栏与界面显示的状态文字。 */
    public static String label(int state) {
        switch (state) {
            case 1: return "未连接";
            case 2: return "正在连接";
            case 4: return "认证失败";
            case 6: return "已认证";
            case 7: return "已连接";
            case 8: return "连接错误";
            case 9: return "正在断开";
            case 10: return "已断开";
            case 12: return "服务器证书不受信任";
            case 13: return "正在重连";
            default: return "未知状态";
        }
    }

    /** The "message" of a state map is the same text the notification shows. */
    public static String message(int state) {
        return label(state);
    }

    /**
     * A terminal state ends a session: failures and disconnected. Idle (1) is not terminal, so a
     * STOP in a fresh process still moves the state to disconnected.
     */
    public static boolean isTerminal(int state) {
        return state == 4 || state == 8 || state == 10 || state == 12;
    }

    /** States in which a session is working on or holding a tunnel. */
    public static boolean isSessionActive(int state) {
        return state == 2 || state == 6 || state == 7 || state == 13;
    }

    /** Concatenates for log lines, with a missing second part left out instead of "null". */
    public static String concat(String first, String second) {
        return second == null ? first : first.concat(second);
    }
}
