/*
 * Store of devices: add, update and remove by address, refresh, and list them.
 */
package com.evribex.ble;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface PairedDeviceManager {
    void add(EvribexDevice device);

    void refresh();

    List<EvribexDevice> getPairedDevices();

    void remove(String addr);

    void update(String addr, EvribexDevice evribexDevice);
}
