/*
 * Holds immutable login inputs: the username and password fill form fields, and certPin is checked
 * against the server certificate hash.
 */
package com.example.cyberfly.core;

public final class LoginRequest {
    public final String serverUrl;
    public final String username;
    public final String password;
    public final String certPin;

    public LoginRequest(String serverUrl, String username, String password, String certPin) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
        this.certPin = certPin;
    }
}
