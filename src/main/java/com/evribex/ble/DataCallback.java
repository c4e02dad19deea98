/*
 * Listener combining the read and write results with a status code, plus an error message path,
 * all keyed by device address.
 */
package com.evribex.ble;

import java.util.UUID;

public interface DataCallback {
    void onRead(String address, UUID characteristicUUID, byte[] bytes, int status);

    void onDataError(String address, String errorMessage, int status);

    void onWrite(String address, UUID characteristicUUID, int status);
}
