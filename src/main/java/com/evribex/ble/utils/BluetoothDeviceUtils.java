/*
 * Static helpers over the default Bluetooth adapter. They look up a device by address, list the
 * bonded devices, test whether an address is bonded by scanning that list, and open the system
 * Bluetooth settings screen.
 */
package com.evribex.ble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.Set;

public class BluetoothDeviceUtils {
    public static final String TAG = LogUtils.makeLogTag(BluetoothDeviceUtils.class);

    public static BluetoothDevice getRemoteDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.getRemoteDevice(address);
    }
    public static Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.getBondedDevices();
    }

    public static boolean isBonded(String addr) {
        return getBondedDevice(addr) != null;
    }


    /**
     * Linear scan with case-sensitive equals, so addr must match the adapter's address string
     * exactly and must not be null.
     */
    public static BluetoothDevice getBondedDevice(String addr) {
        for (BluetoothDevice d : getBondedDevices()) {
            if (addr.equals(d.getAddress())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Any failure to start the settings activity is logged and swallowed, so callers get no
     * signal.
     */
    public static void showBluetooth(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "showBluetooth: ", e);
        }
    }
}
