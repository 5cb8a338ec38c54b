/*
 * An immutable value of tunnel traffic. DispatchTask of any kind other than 0 hands one of these
 * to the service's controller.
 */
package com.example.cyberfly.core;

/**
 * Byte counts of the tunnel and their rates in bytes per second since the previous snapshot.
 */
public final class TrafficSnapshot {
    /**
     * A shared instance whose four figures are all zero.
     */
    public static final TrafficSnapshot EMPTY = new TrafficSnapshot(0, 0, 0, 0);

    public final long rxBytes;
    public final long txBytes;
    public final long rxRate;
    public final long txRate;

    public TrafficSnapshot(long rxBytes, long txBytes, long rxRate, long txRate) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.rxRate = rxRate;
        this.txRate = txRate;
    }
}
