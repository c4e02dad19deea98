/*
 * Keeps the paired devices in a map keyed by Bluetooth address. The map is built from the
 * adapter's current bonds and then overlaid with settings saved as a JSON array in the app's files
 * directory. Construction and refresh rebuild the map from bonds first, then copy in saved entries
 * for addresses that are still bonded. add, update and remove change the map and then rewrite the
 * whole file from it. Devices go to JSON through toJson and come back through toDevice, so the
 * keys written in one must match the keys read in the other.
 */
package com.evribex.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.evribex.ble.utils.BluetoothDeviceUtils;
import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.EvribexDeviceType;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PairedDeviceManagerImpl implements PairedDeviceManager {
    public static final String TAG = LogUtils.makeLogTag(PairedDeviceManagerImpl.class);
    /**
     * Resolved against context.getFilesDir() in getFile.
     */
    private static String FILE_NAME = "paired.json";

    private Context context;
    /**
     * A ConcurrentHashMap rejects null keys and values, so a device with a null address makes put
     * throw.
     */
    private Map<String, EvribexDevice> pairedDevicesMap;

    public PairedDeviceManagerImpl(Context context) {
        this.context = context;
        // The map has to exist before readPairedList runs, because that method clears and fills
        // it.
        this.pairedDevicesMap = new ConcurrentHashMap<>();
        readPairedList();
    }

    @Override
    public void add(EvribexDevice device) {
        // A device whose address is already present replaces the earlier entry.
        pairedDevicesMap.put(device.getAddress(), device);
        writeToFile();
    }

    @Override
    public void refresh() {
        // Swaps in a new map instance; readPairedList then fills it from the bonds and the file.
        pairedDevicesMap = new ConcurrentHashMap<>();
        readPairedList();
    }

    @Override
    public List<EvribexDevice> getPairedDevices() {
        // Returns a copy, so callers can change the list without touching the map, but the device
        // objects inside are shared; the order follows map iteration.
        return new ArrayList<>(pairedDevicesMap.values());
    }

    private Collection<EvribexDevice> getBondedDevices() {
        Set<BluetoothDevice> bondedDeviceSet = BluetoothDeviceUtils.getBondedDevices();

        List<EvribexDevice> list = new ArrayList<>();

        // The second bonded left-side device of a pair is assigned the right side.
        int footLCount = 0;
        int forearmLCount = 0;
        int handLCount = 0;
        // Example: two bonded devices whose names start with "tactosyf" both get type Foot and
        // start at FootL, the first of Foot's positions. The first one the set yields stays FootL,
        // the second becomes FootR, and a third would stay FootL. Which device turns right depends
        // on the order the bonded set is iterated in.
        for (BluetoothDevice bluetoothDevice : bondedDeviceSet) {
            Log.d(TAG, "paired Device: " + bluetoothDevice.getAddress() + " " + bluetoothDevice.getName());
            // rawValue -1 is passed here, so neither suit override in ToDeviceType applies and the
            // type comes from the name alone.
            EvribexDevice evribexDevice = new EvribexDevice(bluetoothDevice.getAddress(), bluetoothDevice.getName(), -1, true);
            // Devices whose names match no known prefix are left out, so they never enter the map.
            if (evribexDevice.getType() != EvribexDeviceType.Others) {
                if (evribexDevice.getPosition() == PositionType.FootL) {
                    footLCount++;
                    if (footLCount == 2) {
                        evribexDevice.setPosition(PositionType.FootR);
                    }
                } else if (evribexDevice.getPosition() == PositionType.ForearmL) {
                    forearmLCount++;
                    if (forearmLCount == 2) {
                        evribexDevice.setPosition(PositionType.ForearmR);
                    }
                } else if (evribexDevice.getPosition() == PositionType.HandL) {
                    handLCount++;
                    if (handLCount == 2) {
                        evribexDevice.setPosition(PositionType.HandR);
                    }
                }
                // The constructor leaves the paired flag false, so it is set here.
                evribexDevice.setPaired(true);
                list.add(evribexDevice);
            }
        }

        return list;
    }

    private File getFile() {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, FILE_NAME);
        Log.i(TAG, "getFile: " + file);

        return file;
    }

    private void readPairedList() {
        // Clearing first means a refresh drops entries whose bond has been removed.
        this.pairedDevicesMap.clear();
        for (EvribexDevice device : getBondedDevices()) {
            this.pairedDevicesMap.put(device.getAddress(), device);
        }
        File file = getFile();
        if (file == null) {
            Log.i(TAG, "readPairedList() File not exist.");
            return;
        }
        // Saved entries replace the bonded ones wholesale, so their position, rawValue and enable
        // win over the defaults computed from the name. Entries for addresses no longer bonded are
        // skipped here but stay in the file until the next write.
        List<EvribexDevice> devices = toPairedDeviceList(file);

        // Stored settings only apply to devices that are still bonded.
        for (EvribexDevice d : devices) {
            if (pairedDevicesMap.containsKey(d.getAddress())) {
                this.pairedDevicesMap.put(d.getAddress(), d);
            }
        }
    }

    @Override
    public void remove(String addr) {
        if (pairedDevicesMap.containsKey(addr)) {
            pairedDevicesMap.remove(addr);
        }
        // The file is rewritten even when the address was not present.
        writeToFile();
    }

    @Override
    public void update(String addr, EvribexDevice evribexDevice) {
        // Only existing addresses can be updated. The new object is stored under addr, while the
        // file records the object's own getAddress(), which becomes its key after the next read.
        if (!pairedDevicesMap.containsKey(addr)) {
            Log.w(TAG, "update: does not contain " + addr);
            return;
        }
        pairedDevicesMap.put(addr, evribexDevice);
        writeToFile();
    }

    /**
     * Serializes the whole map on every change; a failed write is only logged, and the in-memory
     * change is kept either way.
     */
    private void writeToFile() {
        File file = getFile();

        if (file == null) {
            return;
        }
        try {
            FileUtils.writeFile(file, pairedDeviceToJson(pairedDevicesMap).toString());
        } catch (Exception e) {
            Log.e(TAG, "IO Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Persists only address, name, position, rawValue and enable; battery, RSSI, version and
     * connection state are not saved. A device with a null position throws inside the try and
     * yields null, which pairedDeviceToJson skips.
     */
    private static JSONObject toJson(EvribexDevice device) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", device.getAddress());
            json.put("name", device.getDeviceName());
            // This string is read back with PositionType.valueOf, so it has to be the constant's
            // name.
            json.put("position", device.getPosition().toString());
            json.put("rawValue", device.getRawValue());
            json.put("enable", device.isEnable());
            return json;
        } catch (Exception e) {
            Log.w(TAG, "toJson: ", e);
        }
        return null;
    }

    private static EvribexDevice toDevice(JSONObject jsonObject) {
        try {
            String addr = jsonObject.getString("id");
            String name = jsonObject.getString("name");
            String position = jsonObject.getString("position");
            int rawValue = jsonObject.getInt("rawValue");
            boolean enable = true;
            // An entry without an "enable" key loads as enabled.
            if (jsonObject.has("enable")) {
                enable = jsonObject.getBoolean("enable");
            }
            // The constructor recomputes the type from name and rawValue and sets a default
            // position, which the saved position then overrides.
            EvribexDevice device = new EvribexDevice(addr, name, rawValue, enable);
            device.setPosition(PositionType.valueOf(position));
            return device;
        } catch (Exception e) {
            // A missing key, a wrong value type or an unknown position name lands here, and the
            // entry is dropped by returning null.
            Log.w(TAG, "toDevice: " + e.getMessage() + ", " + jsonObject);
        }
        return null;
    }

    private static JSONArray pairedDeviceToJson(Map<String, EvribexDevice> deviceMap) {
        JSONArray array = new JSONArray();
        for (EvribexDevice device : deviceMap.values()) {
            JSONObject json = toJson(device);

            if (json == null) {
                Log.w(TAG, "pairedDeviceToJson: parsing failed.");
                continue;
            }
            array.put(json);
        }
        return array;
    }

    private static List<EvribexDevice> toPairedDeviceList(File file) {
        try {
            String content = FileUtils.readFile(file);

            Log.v(TAG, "toPairedDeviceList: " + content);
            // A missing or empty file gives an empty list, so only the bonded defaults remain.
            if (content == null || content.isEmpty()) {
                Log.i(TAG, "toPairedDeviceList() file is empty. " + content);
                return Collections.emptyList();
            }

            List<EvribexDevice> devices = new ArrayList<>();
            JSONArray array = new JSONArray(content);
            // Entries that fail to parse are skipped one by one; if the content is not a valid
            // JSON array, the catch below returns an empty list.
            for (int i = 0; i < array.length(); i++) {
                EvribexDevice device = toDevice(array.getJSONObject(i));
                if (device == null) {
                    Log.w(TAG, "Json parsing failed.");
                } else {
                    device.setPaired(true);
                    devices.add(device);
                }
            }
            return devices;
        } catch (Exception e) {
            Log.w(TAG, "toPairedDeviceList: " + e.getMessage());
        }
        return Collections.emptyList();
    }
}
