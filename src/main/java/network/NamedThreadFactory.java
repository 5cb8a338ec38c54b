/*
 * Gives each new session thread a numbered name.
 */
package network;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the session threads, so they can be told apart in logs and thread dumps.
 */
public final class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet makes the first suffix 1 and keeps suffixes unique even when threads are
        // created concurrently.
        return new Thread(runnable, "CyberFly-session-" + count.incrementAndGet());
    }
}
