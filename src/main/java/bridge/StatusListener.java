/*
 * Base class for the receivers of dispatched log lines, state maps and traffic maps. Subclasses
 * supply the three callbacks and, through the constructor, the handler that all of their calls run
 * on.
 */
package bridge;

import android.os.Handler;

import java.util.HashMap;

/**
 * Receiver of the state, log and traffic maps that VpnStateHolder dispatches. Every call is
 * posted to handler, so the UI chooses the thread it is called on.
 */
public abstract class StatusListener {
    /**
     * This is fixed at construction, so a listener cannot later move its callbacks to another
     * thread.
     */
    public final Handler handler;

    protected StatusListener(Handler handler) {
        this.handler = handler;
    }

    public abstract void onLog(String message);

    public abstract void onState(HashMap<String, Object> state);

    public abstract void onStats(HashMap<String, Object> stats);
}
