/*
 * One-method listener given a device's address once it is connected.
 */
package com.evribex.ble;

public interface ConnectedCallback {
    void onConnected(String address);
}
