/*
 * Manages Bluetooth LE GATT links to peripherals by address, with one instance acting as the GATT
 * callback for every connection it opens. Requests are made in order: connect, wait for the
 * connected event that stores the gatt, discoverAllServices, then getServices, getChars,
 * setCharacteristicNotification, read or write. Each request throws BLEException when there is no
 * stored gatt or the service or characteristic is missing. Completions arrive in the overrides and
 * are routed by address, or by address plus characteristic UUID, to one-shot callbacks and to the
 * broadcast listener lists. Reads and writes are limited to one in flight per device, and a second
 * request throws rather than waiting; dispose tears everything down.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.evribex.ble.internal.BLEException;
import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manage GATT connections
 */
public class BluetoothLeModule extends BluetoothGattCallback {

    private static final String TAG = LogUtils.makeLogTag(BluetoothLeModule.class);

    private BluetoothManager bluetoothManager;
    private Context context;
    private BluetoothAdapter adapter;

    /**
     * Keyed by device address. A gatt is added only on STATE_CONNECTED. A lost link leaves it here
     * to reconnect; disconnect removes it, so it is closed once its link is down. dispose closes
     * and clears them all.
     */
    private Map<String, BluetoothGatt> connections;
    /**
     * Holds only devices whose name starts with "Tact", so a lookup skips the adapter after the
     * first success for an address; dispose clears it.
     */
    private Map<String, BluetoothDevice> cachedBleDevices;
    /**
     * One-shot callbacks keyed by address: each runs on the first matching event and is then
     * removed, and registering again for the same address before that event replaces the earlier
     * one.
     */
    private Map<String, ConnectedCallback> connectedCallbackMap;
    private Map<String, DiscoverCallback> discoverCallbackMap;
    /**
     * Keyed by address concatenated with the characteristic UUID string, so one pending read is
     * tracked per device and characteristic.
     */
    private Map<String, ReadCallback> readCallbacks;
    private Map<String, DataWriteCallback> dataWriteCallbackMap;
    private Map<String, DescriptorCallback> descriptorCallbackMap;
    /**
     * Copy-on-write lists let event callbacks iterate while other threads add listeners, without a
     * ConcurrentModificationException.
     */
    private List<ConnectCallback> connectCallbacks;
    private List<DataCallback> dataCallbacks;
    /**
     * Allows one read or write in flight per device. The lock is released by
     * onCharacteristicRead/Write, by disconnect, or before any validation failure or refused
     * request throws.
     */
    private DeviceLockManager deviceLockManager;

    /**
     * Every map is concurrent or synchronized because GATT events may arrive on a different thread
     * from the one issuing requests.
     */
    public BluetoothLeModule(Context context, String processor) {
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();
        this.cachedBleDevices = new ConcurrentHashMap<>();
        this.connections = new ConcurrentHashMap<>();
        this.dataCallbacks = new CopyOnWriteArrayList<>();
        this.connectCallbacks = new CopyOnWriteArrayList<>();
        this.deviceLockManager = new DeviceLockManager();
        this.readCallbacks = Collections.synchronizedMap(new HashMap<>());
        this.discoverCallbackMap = Collections.synchronizedMap(new HashMap<>());
        this.connectedCallbackMap = Collections.synchronizedMap(new HashMap<>());
        this.descriptorCallbackMap = Collections.synchronizedMap(new HashMap<>());
        this.dataWriteCallbackMap = Collections.synchronizedMap(new HashMap<>());
        this.context = context;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public void addConnectCallback(ConnectCallback callback) {
        connectCallbacks.add(callback);
    }

    public void addDataCallback(DataCallback callback) {
        dataCallbacks.add(callback);
    }

    private BluetoothGatt getGatt(String address) {
        if (connections.containsKey(address)) {
            return connections.get(address);
        }
        return null;
    }

    /**
     * Returns the cached device when present; otherwise it asks the adapter and caches and returns
     * the device only when its name starts with "Tact". A null name or any other name returns
     * null, so connect refuses it.
     */
    private BluetoothDevice getDevice(String address) {
        if (cachedBleDevices.containsKey(address)) {
            Log.i(TAG, "getDevice: cached! " + address);
            return cachedBleDevices.get(address);
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "getDevice: remote Device null!" + address);
            return null;
        }
        // getName can be null when the stack has no name for the device, so it is checked before
        // startsWith.
        if(device.getName() != null && device.getName().startsWith("Tact")) {
            Log.i(TAG, "getDevice name: " + device.getName() + ", " + device.getAddress());
            cachedBleDevices.put(address, device);
            return device;
        }
        Log.e(TAG, "getDevice: remote Device null!" + address + device.getName());
        return null;
    }

    /**
     * Defaults autoConnect to true, so the stack keeps retrying the link instead of giving up
     * after one attempt.
     */
    public boolean connect(String address, ConnectedCallback callback) {
        return connect(address, true, callback);
    }

    public boolean connect(String address, boolean autoConnect, ConnectedCallback callback) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        BluetoothDevice device = getDevice(address);
        if (device == null) {
            Log.e(TAG, "connect: device null " + address);
            return false;
        }

        // A null callback leaves any earlier callback for this address in place, and it will still
        // fire on the next connection.
        if (callback != null) {
            this.connectedCallbackMap.put(address, callback);
        }
        Log.w(TAG, "connect: " + address);
        // The returned BluetoothGatt is not kept, and true only means the request was issued. The
        // gatt reaches connections in onConnectionStateChange once the link is up.
        device.connectGatt(this.context, autoConnect, this);

        return true;
    }

    /**
     * Requires a stored gatt, that is, a link that has reached STATE_CONNECTED; otherwise it
     * throws before any callback is stored.
     */
    public void discoverAllServices(String address, DiscoverCallback discoverCallback) {
        BluetoothGatt gatt = getGatt(address);
        if (gatt == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }
        if (discoverCallback != null) {
            this.discoverCallbackMap.put(address, discoverCallback);
        }
        // The callback fires from onServicesDiscovered whatever the status, and the boolean
        // returned by discoverServices is not checked.
        gatt.discoverServices();
    }

    public List<BluetoothGattService> getServices(String address) {
        BluetoothGatt gatt = getGatt(address);

        if (gatt == null) {
            throw new BLEException("Maybe connection is broken." + address);
        }

        // Until discovery has completed, the gatt typically returns an empty list, so call this
        // after the discover callback.
        return gatt.getServices();
    }

    public List<BluetoothGattCharacteristic> getChars(String address, UUID serviceUUID) {
        BluetoothGatt gatt = getGatt(address);

        if (gatt == null) {
            throw new BLEException("Attempt to reading broken connection" + address);
        }
        BluetoothGattService service = gatt.getService(serviceUUID);

        if (service == null) {
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUID);
        }
        return service.getCharacteristics();
    }

    /**
     * Throws for a missing address, but only logs and returns when the device has no stored gatt.
     */
    public void disconnect(String deviceAddress) {
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        BluetoothGatt gatt = getGatt(deviceAddress);

        if (gatt == null) {
            Log.w(TAG, "Maybe connection is broken.");
            return;
        }

        // Removal comes before gatt.disconnect because the DISCONNECTED handler closes the gatt
        // only when it is no longer in the map.
        connections.remove(deviceAddress);
        gatt.disconnect();
        // A read or write that was in flight will never complete now, so its lock is freed here;
        // its stored callback is left in place.
        deviceLockManager.unlock(deviceAddress);
    }

    /**
     * Unlike read and write, this does not take the device lock, so it can overlap an in-flight
     * read or write on the same device.
     */
    public void setCharacteristicNotification(String deviceAddress, UUID serviceUUID, UUID charUUID, boolean notify,
                                              DescriptorCallback callback) {
        Log.d(TAG, "setCharacteristicNotification: " + notify);
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        BluetoothGatt gatt = connections.get(deviceAddress);
        if (gatt == null) {
            Log.e(TAG, "Attempt to reading broken connection");
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUID);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
        if (characteristic == null) {
            throw new BLEException("Attempt to writing non-existing characteristic: " + charUUID);
        }

        // This only enables delivery on the phone side; the peripheral starts sending values only
        // after the descriptor below is written.
        gatt.setCharacteristicNotification(characteristic, notify);
        // This is the standard Client Characteristic Configuration Descriptor UUID, whose value
        // switches notifications on or off at the peripheral.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Keyed by address only. Stored before writeDescriptor so a fast completion finds the
        // callback.
        this.descriptorCallbackMap.put(deviceAddress, callback);
        gatt.writeDescriptor(descriptor);
        Log.d(TAG, "setCharacteristicNotification:"  );
    }

    public void writeWithResponse(
            String deviceAddress,
            UUID serviceUUID,
            UUID charUUID,
            byte[] data) {
        write(deviceAddress, serviceUUID, charUUID, data, true);
    }

    public void writeWithoutResponse(
            String deviceAddress,
            UUID serviceUUID,
            UUID charUUID,
            byte[] data) {
        write(deviceAddress, serviceUUID, charUUID, data, false);
    }

    /**
     * The lock is taken first, and each later failure unlocks before throwing, so a failed call
     * never leaves the device blocked. No write callback is registered, so the result reaches only
     * the broadcast DataCallback listeners.
     */
    public void write(
            String deviceAddress,
            UUID serviceUUID,
            UUID charUUID,
            byte[] data,
            boolean shouldWaitForResponse) {
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        // When the lock is already held, nothing has been acquired or stored yet, so the method
        // throws without cleanup.
        if(!deviceLockManager.lock(deviceAddress)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(deviceAddress);
        if (gatt == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUID);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
        if (characteristic == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to writing non-existing characteristic: " + charUUID);
        }

        // DEFAULT waits for the peripheral's acknowledgement, while NO_RESPONSE does not. Either
        // way the lock is released in onCharacteristicWrite, or here if the stack refuses the
        // write.
        if (shouldWaitForResponse) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        characteristic.setValue(data);
        // writeCharacteristic returns false when the stack refuses the write, in which case
        // onCharacteristicWrite will never run to release the lock.
        if (!gatt.writeCharacteristic(characteristic)) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Write refused: " + charUUID);
        }
    }

    /**
     * Same checks and locking as write with a response, but a one-shot callback is also stored
     * under address plus characteristic UUID and runs once the write completes.
     */
    public void writeWithResponse(
            String deviceAddress,
            UUID serviceUUID,
            UUID charUUID,
            byte[] data,
            DataWriteCallback callback) {
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if(!deviceLockManager.lock(deviceAddress)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(deviceAddress);
        if (gatt == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to writing non-existing service: " + serviceUUID);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
        if (characteristic == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to writing non-existing characteristic: " + charUUID);
        }

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        String key = deviceAddress + charUUID;
        // Stored before writeCharacteristic so that a completion arriving immediately on another
        // thread still finds the callback.
        this.dataWriteCallbackMap.put(key, callback);
        Log.d(TAG, "writeWithResponse: " +  this.dataWriteCallbackMap.size());
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            // A refused write never completes, so its callback is dropped here along with the lock
            // to keep a stale entry from catching a later write to the same characteristic.
            this.dataWriteCallbackMap.remove(key);
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Write refused: " + charUUID);
        }
    }

    /**
     * Follows the same sequence as writeWithResponse: lock, validate with unlock on each failure,
     * store the callback by address plus UUID, then issue the read. The value arrives in
     * onCharacteristicRead.
     */
    public void read(final String deviceAddress, final UUID serviceUUID, UUID characteristicUUID, ReadCallback readCallback) {
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            throw new BLEException("Address not provided");
        }

        if (!deviceLockManager.lock(deviceAddress)) {
            throw new BLEException("Other operation is running");
        }

        BluetoothGatt gatt = connections.get(deviceAddress);
        Log.w(TAG, "readCharacteristic: found gatt" + gatt);

        if (gatt == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to reading broken connection");
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to reading non-existing service: " + serviceUUID);
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Attempt to reading non-existing characteristic");
        }

        String key = deviceAddress + characteristicUUID;
        // The callback is put before readCharacteristic for the same reason as in
        // writeWithResponse.
        this.readCallbacks.put(key, readCallback);

        if (!gatt.readCharacteristic(characteristic)) {
            this.readCallbacks.remove(key);
            deviceLockManager.unlock(deviceAddress);
            throw new BLEException("Read refused: " + characteristicUUID);
        }
    }

    /**
     * Broadcast listeners run first, then the per-address callback from connect, which is removed
     * so that a later reconnect does not call it again.
     */
    private void onConnect(String address) {
        for(ConnectCallback callback : connectCallbacks) {
            callback.onConnect(address);
        }

        ConnectedCallback c = connectedCallbackMap.get(address);
        if (c != null) {
            c.onConnected(address);
            connectedCallbackMap.remove(address);
        }
    }

    /**
     * The device's lock state is passed to unTrack before listeners hear of the disconnect.
     */
    private void onDisconnect(String address) {
        deviceLockManager.unTrack(address);

        for(ConnectCallback callback : connectCallbacks) {
            callback.onDisconnect(address);
        }
    }

    /**
     * Broadcast listeners run before the one-shot callback here, the reverse of the order used in
     * onRead.
     */
    private void onWrite(final String deviceAddress, final UUID characteristicUUID,  int status) {
        for (final DataCallback callback: dataCallbacks) {
            callback.onWrite(deviceAddress, characteristicUUID, status);
        }

        String key = deviceAddress + characteristicUUID;

        if (this.dataWriteCallbackMap.get(key) != null) {
            this.dataWriteCallbackMap.get(key).onWrite(deviceAddress, characteristicUUID, status);
            this.dataWriteCallbackMap.remove(key);
        }
    }

    /**
     * The one-shot read callback runs before the broadcast listeners, and its entry is removed so
     * the next read or notification on that characteristic does not reach it.
     */
    private void onRead(
            final String deviceAddress,
            final UUID charUUID,
            final byte[] data,
            final int status) {
        String key = deviceAddress + charUUID;
        if (this.readCallbacks.containsKey(key)) {
            this.readCallbacks.get(key).onRead(deviceAddress, charUUID, data, status);
            this.readCallbacks.remove(key);
        }

        for (final DataCallback callback: dataCallbacks) {
            callback.onRead(deviceAddress, charUUID, data, status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        final String address = gatt.getDevice().getAddress();
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                Log.i(TAG, "onConnectionStateChange: " + address + " connected. " + status);
                // The gatt is stored before onConnect runs, so a connected callback can call
                // discoverAllServices or other requests right away.
                connections.put(address, gatt);
                onConnect(address);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                Log.e(TAG, "onConnectionStateChange: " + address + " disconnected " + status);
                onDisconnect(address);
                // For example, after disconnect the address is gone, so the gatt is closed here;
                // after an unexpected drop the entry remains and the gatt stays open.
                if (!connections.containsValue(gatt)) {
                    gatt.close();
                }
                break;
            // Intermediate states such as connecting or disconnecting are only logged and change
            // no state.
            default:
                Log.d(TAG, "New state not processed: " + newState);
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered() " + status);

        final String address = gatt.getDevice().getAddress();
        // The callback runs whatever the status, so a failed discovery still reports onDiscovered.
        DiscoverCallback c = discoverCallbackMap.get(address);
        if (c != null) {
            c.onDiscovered();
            discoverCallbackMap.remove(address);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The lock is released before dispatch, so a read callback can immediately issue the next
        // read or write on the same device without getting "Other operation is running".
        this.deviceLockManager.unlock(gatt.getDevice().getAddress());
        this.onRead(gatt.getDevice().getAddress(), characteristic.getUuid(), characteristic.getValue(), status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.deviceLockManager.unlock(gatt.getDevice().getAddress());
        this.onWrite(gatt.getDevice().getAddress(), characteristic.getUuid(), status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        super.onDescriptorWrite(gatt, descriptor, status);

        final String address = gatt.getDevice().getAddress();

        // The callback runs and is removed whatever the status passed in.
        DescriptorCallback c = descriptorCallbackMap.get(address);
        if (c != null) {
            c.onWriteDescriptor();
            descriptorCallbackMap.remove(address);
        }
        Log.d(TAG, "onDescriptorWrite(): " + gatt.getDevice().getAddress() + " " + status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications are delivered as reads with status GATT_SUCCESS.
        this.onRead(gatt.getDevice().getAddress(), characteristic.getUuid(), characteristic.getValue(), BluetoothGatt.GATT_SUCCESS);
        Log.i(TAG, "onCharacteristicChanged: " + StringUtils.bytesToHexString(characteristic.getValue()));
    }

    public void dispose() {
        // Iterates over an array snapshot, and each gatt has its own try, so one failing
        // disconnect or close does not stop the rest from closing.
        for(BluetoothGatt c : connections.values().toArray(new BluetoothGatt[0])) {
            try {
                c.disconnect();
                c.close();
            } catch (Exception e) {
                Log.e(TAG, "dispose: ", e);
            }
        }

        // Clearing the listener and callback maps means later events from the stack find nothing
        // to notify, and the instance must be set up again before reuse.
        connections.clear();
        cachedBleDevices.clear();
        dataCallbacks.clear();
        connectCallbacks.clear();
        readCallbacks.clear();
        discoverCallbackMap.clear();
        descriptorCallbackMap.clear();
        dataWriteCallbackMap.clear();
        this.deviceLockManager.dispose();
    }
}
