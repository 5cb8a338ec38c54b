/*
 * Reports through its boolean whether a socket descriptor was protected.
 */
package com.example.cyberfly.core;

public interface SocketProtector {
    boolean protect(int fd);
}
