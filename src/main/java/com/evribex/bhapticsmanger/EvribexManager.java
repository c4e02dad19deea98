/*
 * Contract for managing devices by address: connection queries by DeviceType, raw motor writes,
 * enabling, pinging, position changes and the device list, with callbacks added through
 * addEvribexManageCallback and teardown through dispose.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.PositionType;

import java.util.List;

public interface EvribexManager {
    void pingAll();

    boolean isDeviceConnected(DeviceType deviceType);

    boolean isAnyDeviceConnected();

    void addEvribexManageCallback(EvribexManagerCallback callback);

    void setMotor(String address, byte[] bytes);

    void enable(String address, boolean enable);

    void refreshPairingInfo();

    void dispose();

    List<EvribexDevice> getDeviceList();

    void ping(String address);

    void togglePosition(String address);

    void changePosition(String address, PositionType position);
}
