/*
 * Listener for connects and disconnects by address, device-list updates, and change responses.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface EvribexManagerCallback {
    void onConnect(String address);

    void onDisconnect(String address);

    void onDeviceUpdate(List<EvribexDevice> devices);

    void onChangeResponse();
}
