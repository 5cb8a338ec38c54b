package com.example.cyberfly.core;

/**
 * Details of a rejected server certificate. subject holds the validation reason, and pinned means
 * a stored pin did not match.
 */
public final class PeerCertRejection {
    public final String fingerprint;
    public final String subject;
    public final boolean pinned;

    public PeerCertRejection(String fingerprint, String subject, boolean pinned) {
        this.fingerprint = fingerprint;
        this.subject = subject;
        this.pinned = pinned;
    }
}
