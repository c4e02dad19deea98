/*
 * Listener for connection changes by device address, with a separate error callback.
 */
package com.evribex.ble;

public interface ConnectCallback {
    void onConnect(String address);

    void onDisconnect(String address);

    void onConnectionError(String address);
}
