/*
 * Holds one haptic device as reported by the player service, and converts it to and from a JSON
 * string. It also maps position names to the codes 0 to 9 and back. fromJsonString requires
 * address, deviceName, position, connected and paired, and treats enable, battery and audioJackIn
 * as optional. toJsonString writes all eight keys, so its output parses back as long as address
 * and deviceName are not null.
 */
package com.evribex.service;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleEvribexDevice {
    public final static String TAG = LogUtils.makeLogTag(SimpleEvribexDevice.class);
    private String deviceName;
    private String address;
    private int position;
    private boolean connected;
    private boolean paired;
    private boolean enable;
    /**
     * Stays at -1 when the JSON has no battery key, and the short constructor also sets -1.
     */
    private int battery = -1;
    private boolean audioJackIn;

    // constructor


    public SimpleEvribexDevice() {

    }

    /**
     * Takes paired before connected. It fills enable, battery and audioJackIn with the same
     * defaults that fromJsonString uses for missing keys.
     */
    public SimpleEvribexDevice(String deviceName, String address, int position, boolean paired,
                                boolean connected) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
        this.connected = connected;
        this.paired = paired;
        this.enable = true;
        this.battery = -1;
        this.audioJackIn = false;
    }

    public SimpleEvribexDevice(String deviceName, String address, int position, boolean paired,
                                boolean connected, boolean enable, int battery, boolean audioJackIn) {
        this.deviceName = deviceName;
        this.address = address;
        this.position = position;
        this.connected = connected;
        this.paired = paired;
        this.enable = enable;
        this.audioJackIn = audioJackIn;
        this.battery = battery;
    }

    // getter/setter

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }

    public void setAudioJackIn(boolean audioJackIn) {
        this.audioJackIn = audioJackIn;
    }

    public static int stringToPosition(String stringPosition) {

        // Names must match exactly, including case, so "vest" gives -1. A null argument throws
        // NullPointerException, because switch on a String requires a non-null value.
        switch (stringPosition) {
            case "Vest":
                return 0;
            case "ForearmL":
                return 1;
            case "ForearmR":
                return 2;
            case "Head":
                return 3;
            case "HandL":
                return 4;
            case "HandR":
                return 5;
            case "FootL":
                return 6;
            case "FootR":
                return 7;
            case "GloveL":
                return 8;
            case "GloveR":
                return 9;
        }
        // An unknown name gives -1, and positionToString(-1) gives "".
        return -1;

    }

    // json string to object
    public static SimpleEvribexDevice fromJsonString(String str) {
        try {
            // The no-argument constructor leaves enable false, so the explicit default set below
            // is needed.
            SimpleEvribexDevice de = new SimpleEvribexDevice();
            JSONObject jsonObject = new JSONObject(str);
            // Each of these five keys is required. A missing key or a wrong type throws
            // JSONException, which reaches the outer catch and makes the method return null.
            de.setAddress(jsonObject.getString("address"));
            de.setDeviceName(jsonObject.getString("deviceName"));
            de.setPosition(jsonObject.getInt("position"));
            de.setConnected(jsonObject.getBoolean("connected"));
            de.setPaired(jsonObject.getBoolean("paired"));

            // A failure while reading an optional key is logged, and the partly filled object is
            // still returned. For example, with "battery":"full", enable is already set, battery
            // stays -1, and audioJackIn is never read even if present.
            try {
                if (jsonObject.has("enable")) {
                    de.setEnable(jsonObject.getBoolean("enable"));
                } else {
                    de.setEnable(true);
                }

                if (jsonObject.has("battery")) {
                    de.setBattery(jsonObject.getInt("battery"));
                }

                if (jsonObject.has("audioJackIn")) {
                    de.setAudioJackIn(jsonObject.getBoolean("audioJackIn"));
                }
            } catch (Exception e) {
                Log.i(TAG, "fromJsonString: " + e.getMessage());
            }
            return de;
        } catch (Exception e) {
            Log.w(TAG, "fromJsonString: " + str + " " + e.getMessage(), e);
            // getDeviceList in the service client adds this null to its list without checking.
            return null;
        }
    }

    // object to json string
    public static String toJsonString(SimpleEvribexDevice de) {
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json removes a key when it is put with a null value. A device with a null
            // address is therefore written without that key, and fromJsonString then returns null
            // for it.
            jsonObject.put("address", de.getAddress());
            jsonObject.put("deviceName", de.getDeviceName());
            jsonObject.put("position", de.getPosition());
            jsonObject.put("connected", de.isConnected());
            jsonObject.put("paired", de.isPaired());
            jsonObject.put("enable", de.isEnable());
            // -1 is written as is, so a device with no reported battery round-trips to -1.
            jsonObject.put("battery", de.getBattery());
            jsonObject.put("audioJackIn", de.isAudioJackIn());
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.w(TAG, "toJsonObject: " + e.getMessage(), e);
        }
        return null;

    }

    public static String positionToString(int position) {
        // The inverse of stringToPosition for codes 0 to 9. Any other code gives "".
        switch (position) {
            case 0:
                return "Vest";
            case 1:
                return "ForearmL";
            case 2:
                return "ForearmR";
            case 3:
                return "Head";
            case 4:
                return "HandL";
            case 5:
                return "HandR";
            case 6:
                return "FootL";
            case 7:
                return "FootR";
            case 8:
                return "GloveL";
            case 9:
                return "GloveR";
            default:
                return "";
        }
    }

}
