/*
 * Listener told, by host string, when a host connects, disconnects or is discovered.
 */
package com.evribex.bhapticsmanger;

public interface HapticStreamerCallback {
    void onConnect(String host);

    void onDisconnect(String host);

    void onDiscover(String host);
}
