/*
 * Listener for a finished characteristic write, with its address, UUID and status.
 */
package com.evribex.ble;

import java.util.UUID;

public interface DataWriteCallback {
    void onWrite(String address, UUID characteristicUUID, int status);
}
