/*
 * Listener for a finished characteristic read, with its address, UUID, bytes and status.
 */
package com.evribex.ble;

import java.util.UUID;

public interface ReadCallback {
    void onRead(String address, UUID characteristicUUID, byte[] bytes, int status);
}
