/*
 * Keeps a map of haptic devices keyed by Bluetooth address, drives their BLE connections and
 * forwards motor patterns from the haptic player to every connected device. Paired devices are
 * loaded at construction, and enabled ones are asked to connect one second later. Each successful
 * connection runs a chained setup (service discovery, version read, battery and notification
 * subscriptions, position config write) before the device is marked Connected. Only Connected
 * devices receive motor writes, and repeated patterns or writes during a ping are dropped. Every
 * status change is pushed to the registered EvribexManagerCallback listeners as a freshly sorted
 * device list.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.ble.BluetoothLeConstants;
import com.evribex.ble.BluetoothLeModule;
import com.evribex.ble.ConnectCallback;
import com.evribex.ble.DataCallback;
import com.evribex.ble.DataWriteCallback;
import com.evribex.ble.DescriptorCallback;
import com.evribex.ble.DiscoverCallback;
import com.evribex.ble.PairedDeviceManager;
import com.evribex.ble.ReadCallback;
import com.evribex.ble.internal.BLEException;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.commons.utils.SettingUtils;
import com.evribex.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EvribexManagerImpl implements EvribexManager {
    private static final String TAG = LogUtils.makeLogTag(EvribexManagerImpl.class);

    private Context context;

    private BluetoothLeModule bluetoothLeModule;
    /**
     * Keyed by device address; in the shown code entries come only from the paired device manager,
     * and unpaired entries are dropped on disconnect.
     */
    private ConcurrentHashMap<String, EvribexDevice> deviceMap;
    /**
     * Listeners are called synchronously, in registration order, on whatever thread raised the
     * event.
     */
    private List<EvribexManagerCallback> deviceUpdaterList;
    private PairedDeviceManager pairedDeviceManager;
    private HapticPlayer player;


    // internal flag
    private boolean isDestroying = false;
    /**
     * Holds addresses whose BLE connect request was accepted; entries are removed again when
     * disconnect() is requested.
     */
    private ConcurrentHashMap<String, Boolean> connectedRequestedMap = new ConcurrentHashMap<>();

    /**
     * Ping patterns are 20 bytes, the same length as EMPTY_BYTES, which ping() writes to end the
     * pattern.
     */
    public static final byte[] PING_BYTES = {100, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100, 0, 0, 0, 0, 100, 0, 0, 0, 0};
    public static final byte[] PING_GLOVE_BYTES = {100, 0, 100, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final byte[] EMPTY_BYTES = new byte[20];


    public EvribexManagerImpl(final Context context, final HapticPlayer player, PairedDeviceManager pairedDeviceManager) {
        Log.i(TAG, "EvribexManagerImpl()");
        this.context = context;
        this.player = player;
        // On each player status change, the player's current bytes for every Connected device's
        // position are pushed through setMotor(), which may still drop them as duplicates or
        // during a ping.
        this.player.setStatusChangeCallback(new HapticPlayerCallback() {
            @Override
            public void onChange() {

                Set<PositionType> positions = new HashSet<>();
                boolean change = false;

                for (EvribexDevice device : deviceMap.values()) {

                    if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                        positions.add(device.getPosition());
                        byte[] bytes = player.getPositionStatus(device.getPosition());
                        // A null pattern means the player has nothing for this position, so the
                        // device is left as it is and does not count as a change.
                        if (bytes == null) {
                            continue;
                        }
                        setMotor(device.getAddress(), bytes);
                        change = true;
                    }
                }

                // The device list is logged only when at least one write was attempted, but
                // listeners are told of the response change every time.
                if (change) {
                    DefaultHttpClient.logQuest(context, getDeviceList());
                }

                notifyPlayerResponseChange();

            }
        });
        this.deviceMap = new ConcurrentHashMap<>();
        this.bluetoothLeModule = new BluetoothLeModule(context, "Tact");
        this.deviceUpdaterList = new ArrayList<>();
        this.pairedDeviceManager = pairedDeviceManager;

        // Callbacks are registered before any connect call is made below, so no connect or
        // disconnect event can be missed.
        bluetoothLeModule.addConnectCallback(new ConnectCallback() {
            @Override
            public void onConnect(String address) {
                handleOnConnect(address);
            }

            @Override
            public void onDisconnect(String address) {
                handleOnDisconnect(address);
            }

            @Override
            public void onConnectionError(String address) {
                Log.e(TAG, "onConnectionError(): " + address);
            }
        });

        // notification
        bluetoothLeModule.addDataCallback(new DataCallback() {
            @Override
            public void onRead(String address, UUID characteristcUUID, byte[] bytes, int status) {
                Log.i(TAG, "onRead: " + address + ", " + characteristcUUID + ", " + bytes[0]);
                if (!deviceMap.containsKey(address)) {
                    Log.e(TAG, "onRead: not contained device" + address);
                    return;
                }
                EvribexDevice device = deviceMap.get(address);

                // Battery notifications carry the level in the first byte; the default
                // notification carries flags, of which only the lowest bit (audio jack) is read.
                if (characteristcUUID.equals(BluetoothLeConstants.CHAR_BATTERY_UUID)) {
                    device.setBattery(bytes[0]);
                    Log.i(TAG, "onRead: battery " + device.getBattery());
                    notifyDevicesChange();
                } else if (characteristcUUID.equals(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID)) {
                    // For example, a first byte of 0x03 gives 1 (jack in) and 0x02 gives 0 (jack
                    // out).
                    int value = bytes[0] & 1;
                    Log.i(TAG, "onRead: audio jack " + (value > 0));
                    device.setAudioJackIn(value > 0);
                    notifyDevicesChange();
                }
            }

            @Override
            public void onDataError(String address, String errorMessage, int status) {

            }

            @Override
            public void onWrite(String address, UUID characteristicUUID, int status) {
            }
        });

        // load paired device
        for (EvribexDevice pairedDevice : pairedDeviceManager.getPairedDevices()) {
            deviceMap.put(pairedDevice.getAddress(), pairedDevice);
        }

        // Handler() posts to the looper of the constructing thread; the one-second delay lets
        // construction finish before the enabled paired devices are asked to connect.
        new Handler().postDelayed(() -> {
            // connect all enabled devices
            for (EvribexDevice device : deviceMap.values()) {
                if (device.isEnable()) {
                    connect(device.getAddress());
                }
            }

        }, 1000);
    }

    /**
     * The device is looked up once, before discovery, and the whole setup chain uses that same
     * object, so each step starts only inside the previous step's callback.
     */
    private void handleOnConnect(String address) {
        EvribexDevice device = deviceMap.get(address);
        bluetoothLeModule.discoverAllServices(address, new DiscoverCallback() {
            @Override
            public void onDiscovered() {
                // A connection for an address that is not in the map is dropped once discovery
                // completes.
                if (device == null) {
                    Log.i(TAG, "onConnect(): but device not detected in the list," + address);
                    disconnect(address);
                    return;
                }
                // Clears any ping flag left from an earlier connection, since setMotor() and
                // setMotorConfig() refuse to write while it is set.
                device.setPing(false);
                Log.i(TAG, "onConnect(): discoverAllServices() " + device.getPosition() + "," + address);
                bluetoothLeModule.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_VERSION_UUID, new ReadCallback() {
                    @Override
                    public void onRead(String address, UUID characteristcUUID, byte[] bytes, int status) {
                        try {
                            // "major.minor", minor zero-padded to two digits
                            String version = String.valueOf((int) bytes[1]) + "." + (bytes[0] > 9 ? String.valueOf((int) bytes[0]) : "0" + String.valueOf((int) bytes[0]));
                            Log.e(TAG, "onRead version: " + version);
                            device.setVersion(version);
                        } catch (Exception e) {
                            Log.e(TAG, "onRead: " + e.getMessage(), e);
                        }


                        // Battery notification is enabled before the explicit battery read, so
                        // changes after this read also reach the DataCallback above.
                        bluetoothLeModule.setCharacteristicNotification(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_BATTERY_UUID, true, new DescriptorCallback() {
                            @Override
                            public void onWriteDescriptor() {
                                bluetoothLeModule.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_BATTERY_UUID, new ReadCallback() {
                                    @Override
                                    public void onRead(String address, UUID characteristcUUID, byte[] bytes, int status) {
                                        Log.i(TAG, "onRead(): " + device.getPosition() + "," + address + ", " + status);
                                        device.setBattery(bytes[0]);

                                        handleAdditionalMonitor(address, device, new NotificationSetupCallback() {
                                            @Override
                                            public void onSetup(boolean notificationSet) {
                                                notifyDevicesChange();
                                                byte[] config = SettingUtils.getConfig(device.getPosition());
                                                // Status must be Connected before setMotorConfig(),
                                                // which returns early otherwise; it is also what
                                                // lets setMotor() and ping() act on the device.
                                                device.setConnectionStatus(ConnectionStatus.Connected);
                                                setMotorConfig(device, config);
                                                notifyDevicesChange();
                                                notifyDeviceConnect(device.getAddress());
                                                Log.i(TAG, "onConnect(): " + device.getPosition() + ",");
                                            }
                                        });

                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    interface NotificationSetupCallback {
        void onSetup(boolean notificationSet);
    }

    /**
     * Reads the default notification characteristic and then subscribes to it, calling
     * onSetup(true) once the descriptor write finishes. Only exceptions thrown synchronously by
     * the read call are caught, and they give onSetup(false); the caller in handleOnConnect goes
     * on the same way in both cases.
     */
    private void handleAdditionalMonitor(String address, EvribexDevice device, NotificationSetupCallback callback) {
        try {
            bluetoothLeModule.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, new ReadCallback() {
                @Override
                public void onRead(String address, UUID characteristcUUID, byte[] bytes, int status) {
                    bluetoothLeModule.setCharacteristicNotification(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, true, new DescriptorCallback() {
                        @Override
                        public void onWriteDescriptor() {
                            callback.onSetup(true);
                        }
                    });

                }
            });
        } catch (Exception e) {
            Log.i(TAG, "onRead: failed to set notification " + e.getMessage());
            callback.onSetup(false);
        }

    }

    /**
     * Paired devices stay in the map as Disconnected so they can be reconnected later; unpaired
     * ones are removed. Listeners get the updated list first and then the disconnect event.
     */
    private void handleOnDisconnect(String address) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.e(TAG, "onDisconnect(): cannot find device: ");
            return;
        }

        device.setConnectionStatus(ConnectionStatus.Disconnected);


        if (!device.isPaired()) {
            deviceMap.remove(address);
        }

        Log.i(TAG, "onDisconnect(): ," + device);
        notifyDevicesChange();
        notifyDeviceDisconnect(address);
    }


    @Override
    public void pingAll() {

        // ping() itself skips devices that are not Connected or are already pinging.
        for (EvribexDevice device : deviceMap.values()) {
            ping(device.getAddress());
        }
    }

    @Override
    public boolean isDeviceConnected(DeviceType deviceType) {
        try {
            PositionType type = DeviceType.toPositionType(deviceType);

            for (EvribexDevice device : deviceMap.values()) {
                if (device.getPosition() == type && device.getConnectionStatus() == ConnectionStatus.Connected) {
                    return true;
                }
            }

        } catch (Exception e) {
            Log.i(TAG, "isDeviceConnected: " + e.getMessage(), e);

        }
        return false;
    }

    @Override
    public boolean isAnyDeviceConnected() {
        try {
            for (EvribexDevice device : deviceMap.values()) {
                if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "isAnyDeviceConnected: " + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void addEvribexManageCallback(EvribexManagerCallback callback) {
        // No duplicate check, so a listener added twice is called twice per event.
        deviceUpdaterList.add(callback);
    }

    /**
     * Internal API
     */
    private void connect(String address) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.w(TAG, "connect(): device not in the list. ");
            return;
        }
        // Only Disconnected devices start a connection, so a device already Connecting or
        // Connected is not sent a second request.
        if (device.getConnectionStatus() != ConnectionStatus.Disconnected) {
            Log.w(TAG, "connect(): but it's connection status is " + device.getConnectionStatus());
            return;
        }

        try {
            // Status is set to Connecting and published before the BLE call so listeners see the
            // attempt; a false return or an exception reverts it to Disconnected.
            device.setConnectionStatus(ConnectionStatus.Connecting);
            notifyDevicesChange();
            boolean ret = bluetoothLeModule.connect(address, null);
            // Success only means the request was accepted; Connected is set later, at the end of
            // the handleOnConnect chain.
            if (ret) {
                connectedRequestedMap.put(address, true);
            } else {
                device.setConnectionStatus(ConnectionStatus.Disconnected);
                notifyDevicesChange();
            }
            Log.i(TAG, "connect(): , " + device);
        } catch (Exception e) {
            Log.e(TAG, "connect request failed: " + e.getMessage(), e);
            device.setConnectionStatus(ConnectionStatus.Disconnected);
            notifyDevicesChange();

        }
    }

    /**
     * Internal API
     */
    private void disconnect(String address) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.i(TAG, "disconnect: not found");
            return;
        }
        try {
            bluetoothLeModule.disconnect(address);
            connectedRequestedMap.remove(address);
        } catch (Exception e) {
            Log.w(TAG, "disconnect: ", e);
        }
    }


    @Override
    public void setMotor(String address, byte[] bytes) {
        EvribexDevice device = deviceMap.get(address);
        if (device == null) {
            Log.i(TAG, "setMotor: device null with " + address);
            return;
        }
        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            return;
        }

        try {
            // Deduplication keeps repeated player updates from resending the same frame to the
            // device.
            if (StringUtils.isEquals(bytes, device.getLastBytes())) {
                return;
            }

            // if ping, skip
            if (device.isPing()) {
                Log.i(TAG, "setMotor: ping() is working.");
                return;
            }

            bluetoothLeModule.writeWithResponse(device.getAddress(), BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_MOTOR_UUID, bytes, new DataWriteCallback() {
                @Override
                public void onWrite(String address, UUID characteristicUUID, int status) {
                    Log.d(TAG, "onWrite: ");
                }
            });
            // The last bytes are recorded as soon as the write is queued, without waiting for
            // onWrite or checking its status.
            device.setLastBytes(bytes);

        } catch (BLEException e) {
            Log.i(TAG, "setMotor(): " + address + ", " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "setMotor(): " + address + ", " + e.getMessage());
        }
    }

    /**
     * Writes a position config to a Connected, non-pinging device. Clearing the last bytes first
     * makes the next setMotor() call send its pattern even if it matches the one sent before the
     * config change.
     */
    private void setMotorConfig(EvribexDevice device, byte[] config) {

        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            Log.e(TAG, "setMotorConfig(): not connected");
            return;
        }

        // if ping, skip
        if (device.isPing()) {
            Log.i(TAG, "setMotorConfig: under ping");
            return;
        }

        try {
            device.setLastBytes(null);

            Log.i(TAG, "setMotorConfig():" + device.getAddress() + ", " + StringUtils.bytesToHexString(config));
            bluetoothLeModule.writeWithResponse(device.getAddress(), BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_CONF_UUID, config, new DataWriteCallback() {
                @Override
                public void onWrite(String address, UUID characteristicUUID, int status) {
                    Log.i(TAG, "onWrite: " + address);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "setMotorConfig(): " + e.getMessage());
        }

    }

    /**
     * enable/disable
     */
    @Override
    public void enable(String address, boolean enable) {
        // Devices in a transition state are refused, so the enable flag only changes from the
        // Connected or Disconnected state.
        if (!this.deviceMap.containsKey(address)) {
            Log.i(TAG, "enable: cannot find device with : " + address);
            return;
        }

        EvribexDevice device = this.deviceMap.get(address);
        if (device.getConnectionStatus() == ConnectionStatus.Connecting ||
                device.getConnectionStatus() == ConnectionStatus.Disconnecting) {
            Log.i(TAG, "enable: not ready");
            return;
        }

        // update flag

        device.setEnable(enable);
        pairedDeviceManager.update(address, device);

        if (!enable) {
            if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                disconnect(device.getAddress());
            }
        } else {
            // connect() also checks that the status is Disconnected, so this only reaches the BLE
            // module from that state.
            if (device.getConnectionStatus() != ConnectionStatus.Connected) {
                connect(device.getAddress());
            }
        }

    }

    @Override
    public void refreshPairingInfo() {
        this.pairedDeviceManager.refresh();
        List<EvribexDevice> pairedDeviceList = this.pairedDeviceManager.getPairedDevices();

        // remove unpaired device
        List<String> removedList = new ArrayList<>();
        for (String address : deviceMap.keySet()) {
            boolean contain = false;
            for (EvribexDevice device : pairedDeviceList) {
                if (device.getAddress().equals(address)) {
                    contain = true;
                    break;
                }
            }
            // Removal is done after the scan, from a separate list, so the key set is not changed
            // while it is being walked.
            if (!contain) {
                removedList.add(address);
            }
        }

        for (String address : removedList) {
            deviceMap.remove(address);
        }

        // then, add paired devices
        for (EvribexDevice device : pairedDeviceList) {
            Log.e(TAG, "refreshPairingInfo: " + device.getDeviceName() + " " + deviceMap.containsKey(device.getAddress()) + ", " + deviceMap.size());
            if (!deviceMap.containsKey(device.getAddress())) {
                deviceMap.put(device.getAddress(), device);
                connect(device.getAddress());
            }
        }


        notifyDevicesChange();
    }

    @Override
    public void dispose() {
        Log.e(TAG, "dispose(): ");
        // Clearing the map makes later BLE callbacks and public calls find no device, so they log
        // and return instead of acting.
        isDestroying = true;

        deviceMap.clear();
        this.bluetoothLeModule.dispose();
    }

    @Override
    public List<EvribexDevice> getDeviceList() {

        Log.v(TAG, "getDeviceList() size: " + deviceMap.size());

        // Returns a sorted copy of the map's values, so sorting or changing the list does not
        // touch the map; the device objects themselves are shared.
        List<EvribexDevice> data = new ArrayList<>(deviceMap.values());
        Collections.sort(data, new EvribexDeviceComparator());

        for (int i = 0; i < data.size(); i++) {
            Log.i(TAG, "getDeviceList (" + i + "):" + data.get(i));
        }
        return data;
    }


    @Override
    public void ping(String address) {
        EvribexDevice device = this.deviceMap.get(address);

        if (device == null) {
            Log.w(TAG, "ping(): " + address + " is not in the list");
            return;
        }

        if (device.getConnectionStatus() != ConnectionStatus.Connected) {
            Log.w(TAG, "ping(): " + address + " is not in the connected status");
            return;
        }

        if (device.isPing()) {
            Log.i(TAG, "isPing: " + device.isPing());
            return;
        }

        // stop the ping pattern after one second
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                device.setPing(false);
                setMotor(address, EvribexManagerImpl.EMPTY_BYTES);

            }
        }, 1000);

        // Gloves get their own pattern; every other position uses PING_BYTES.
        if (device.getPosition() == PositionType.GloveL || device.getPosition() == PositionType.GloveR) {
            setMotor(address, PING_GLOVE_BYTES);
        } else {
            setMotor(address, PING_BYTES);
        }

        device.setPing(true);
    }

    @Override
    public void togglePosition(String address) {
        EvribexDevice device = this.deviceMap.get(address);

        if (device == null) {
            Log.w(TAG, "togglePosition(): " + address + " is not in the list");
            return;
        }
        PositionType currentPosition = device.getPosition();
        int currentIndex = -1;
        List<PositionType> positionList = device.getType().getPositions();

        // There is no break, so if the position appears more than once, the last match is used.
        for (int i = 0; i < positionList.size(); i++) {
            if (currentPosition == positionList.get(i)) {
                currentIndex = i;
            }
        }


        // next position, wrapping around to the first
        int index = currentIndex + 1;
        if (index < 0) {
            index = 0;
        }
        changePosition(address, positionList.get(index < positionList.size() ? index : 0));
    }

    @Override
    public void changePosition(String address, PositionType position) {
        EvribexDevice device = this.deviceMap.get(address);
        if (device == null) {
            Log.w(TAG, "changePosition(): " + address + " is not in the list");
            return;
        }
        device.setPosition(position);
        byte[] config = SettingUtils.getConfig(device.getPosition());
        setMotorConfig(device, config);
        pairedDeviceManager.update(address, device);
        notifyDevicesChange();
    }


    /**
     * Each call sorts a fresh list, and every listener receives that same list instance.
     */
    private void notifyDevicesChange() {
        List<EvribexDevice> devices = getDeviceList();

        for (EvribexManagerCallback deviceUpdater : deviceUpdaterList) {
            deviceUpdater.onDeviceUpdate(devices);
        }
    }

    private void notifyDeviceConnect(String address) {
        for (EvribexManagerCallback deviceUpdater : deviceUpdaterList) {
            deviceUpdater.onConnect(address);
        }

    }

    private void notifyDeviceDisconnect(String address) {
        for (EvribexManagerCallback deviceUpdater : deviceUpdaterList) {
            deviceUpdater.onDisconnect(address);
        }
    }

    private void notifyPlayerResponseChange() {
        for (EvribexManagerCallback deviceUpdater : deviceUpdaterList) {
            deviceUpdater.onChangeResponse();
        }
    }


    // connected devices first, then by descending position rank
    class EvribexDeviceComparator implements Comparator<EvribexDevice> {
        private int positionToNumber(PositionType type) {
            switch (type) {
                case FootL:
                case FootR:
                    return 0;
                case GloveL:
                case GloveR:
                    return 1;
                case HandL:
                case HandR:
                    return 2;
                case ForearmL:
                case ForearmR:
                    return 3;
                case Head:
                    return 4;
                case Vest:
                    return 5;
                default:
                    return -1;
            }
        }

        @Override
        public int compare(EvribexDevice o1, EvribexDevice o2) {
            if (o1.getConnectionStatus() == ConnectionStatus.Connected && o2.getConnectionStatus() != ConnectionStatus.Connected) {
                return -1;
            } else if (o1.getConnectionStatus() != ConnectionStatus.Connected && o2.getConnectionStatus() == ConnectionStatus.Connected) {
                return 1;
            } else {
                // Negating the difference puts the higher rank first: Head (4) against Vest (5)
                // gives -(4-5) = 1, so Vest sorts before Head. Equal ranks give 0, and
                // Collections.sort is stable, so such devices keep their map order.
                return -(positionToNumber(o1.getPosition()) - positionToNumber(o2.getPosition()));

            }
        }
    }

}
