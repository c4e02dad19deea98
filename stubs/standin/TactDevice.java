/*
 * Stand-in for an evribex haptic device (a Tact* suit part) as a GATT peripheral over Robolectric's
 * Bluetooth shadows (the host): bonded under its name, it offers the motor service, answers the
 * version and battery reads, notifies battery and audio-jack changes, keeps the last config and
 * motor frames written, and reports the connection when the plug-in calls connectGatt.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.evribex.ble.BluetoothLeConstants;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TactDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private final BluetoothGattService service = new BluetoothGattService(BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic motor = characteristic(BluetoothLeConstants.CHAR_MOTOR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic config = characteristic(BluetoothLeConstants.CHAR_CONF_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic version = characteristic(BluetoothLeConstants.CHAR_VERSION_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic battery = characteristic(BluetoothLeConstants.CHAR_BATTERY_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic status = characteristic(BluetoothLeConstants.CHAR_DEFAULT_NOTI_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    /** Bonds a device with this name and address; version bytes are {minor, major}. */
    public static TactDevice pair(String name, String address, int minor, int major, int batteryPercent) {
        return new TactDevice(name, address, minor, major, batteryPercent);
    }

    private TactDevice(String name, String address, int minor, int major, int batteryPercent) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        version.setValue(new byte[]{(byte) minor, (byte) major});
        battery.setValue(new byte[]{(byte) batteryPercent});
        status.setValue(new byte[]{0});
        battery.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        status.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{motor, config, version, battery, status})
            service.addCharacteristic(c);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(battery);
        shadowOf(gatt).allowCharacteristicNotification(status);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** The device is no longer bonded. */
    public void unpair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.remove(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    public byte[] lastFrame() {
        return motor.getValue();
    }

    public byte[] lastConfig() {
        return config.getValue();
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public void notifyBattery(int percent) {
        battery.setValue(new byte[]{(byte) percent});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery);
    }

    public void notifyAudioJack(boolean in) {
        status.setValue(new byte[]{(byte) (in ? 1 : 0)});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, status);
    }
}
