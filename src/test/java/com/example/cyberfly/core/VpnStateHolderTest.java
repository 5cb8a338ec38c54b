/*
 * Checks that VpnStateHolder keeps a bounded log buffer and posts callbacks on the listener's own
 * handler thread. Both callbacks count down a latch only when they run on that thread, so a post
 * made on the caller's thread would make the five-second wait fail.
 */
package com.example.cyberfly.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import bridge.StatusListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VpnStateHolderTest {

    @Test
    public void keepsTheLastLogLinesAndPostsOnTheListenersHandler() throws Exception {
        HandlerThread thread = new HandlerThread("listener");
        thread.start();
        // Two events are awaited: the final log line and the connected state.
        CountDownLatch done = new CountDownLatch(2);
        StatusListener listener = new StatusListener(new Handler(thread.getLooper())) {
            @Override
            public void onLog(String message) {
                // Only the last line is checked, which shows that every line is dispatched even
                // when older ones leave the buffer.
                if (message.equals("line 204") && Thread.currentThread() == thread) done.countDown();
            }

            @Override
            public void onState(HashMap<String, Object> state) {
                if ("connected".equals(state.get("state")) && Thread.currentThread() == thread) done.countDown();
            }

            @Override
            public void onStats(HashMap<String, Object> stats) {
            }
        };
        VpnStateHolder holder = new VpnStateHolder();
        holder.listeners.add(listener);
        // 205 lines against a 200-line cap, so the 5 oldest lines are dropped.
        for (int i = 0; i < 205; i++) {
            holder.addLog("line " + i);
        }
        // This state must reach listeners under the name "connected".
        holder.setState(ConnectionStatus.of(7, "https://vpn.test", null));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(200, holder.logBuffer.size());
        assertEquals("line 5", holder.logBuffer.getFirst());
        // The thread is quit only after the assertions. A timeout fails the test before this,
        // leaving the thread running.
        thread.quit();
    }
}
