package com.example.cyberfly.core;

/**
 * Details of a rejected server certificate. reason is why validation failed, and pinned means a
 * stored pin did not match.
 */
public final class PeerCertRejection {
    public final String fingerprint;
    public final String reason;
    public final boolean pinned;

    public PeerCertRejection(String fingerprint, String reason, boolean pinned) {
        this.fingerprint = fingerprint;
        this.reason = reason;
        this.pinned = pinned;
    }
}
