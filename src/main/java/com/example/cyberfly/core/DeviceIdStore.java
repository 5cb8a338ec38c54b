/*
 * The class cannot be instantiated and has no members, so its class object serves only as the
 * shared monitor.
 */
package com.example.cyberfly.core;

/**
 * The device id lives in the "cyberfly_native" preferences. VpnSession reads and stores it while
 * holding this class's monitor, so concurrent sessions agree on one id.
 */
public final class DeviceIdStore {

    private DeviceIdStore() {
    }
}
