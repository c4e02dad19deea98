/*
 * Mutable model of one device. It holds the address and name, the settings that get persisted
 * (rawValue, enable, position) and live status such as battery, RSSI, connection state, version
 * and the last received bytes. The type is worked out once in the constructor from name and
 * rawValue and has no setter, so a later setRawValue does not change it. The position starts at
 * the first position listed for the type.
 */
package com.evribex.commons.model;

public class EvribexDevice {
    private String address;
    private String deviceName;
    /**
     * -1 until a reading is set; the constructor also assigns -1.
     */
    private int battery;
    /**
     * Left false by the constructor; callers set it through setPaired.
     */
    private boolean isPaired;
    private boolean isPing;
    private String version = "0.0";
    /**
     * -1000 until a reading is set.
     */
    private int rssi = -1000;
    private int rawValue = -1;
    private boolean enable = true;

    private ConnectionStatus connectionStatus;
    private EvribexDeviceType type;
    private PositionType position;
    /**
     * Starts as a zero-filled 20-byte array. The getter and setter pass the same array reference
     * around, so changes a caller makes to it show up here.
     */
    private byte[] lastBytes = new byte[20];

    private boolean audioJackIn = false;


    public EvribexDevice(String address, String deviceName, int rawValue, boolean enable) {
        this.address = address;
        this.deviceName = deviceName;
        this.connectionStatus = ConnectionStatus.Disconnected;
        this.battery = -1;
        this.type = EvribexDeviceType.ToDeviceType(deviceName, rawValue);
        // Others has an empty positions list, so its devices keep a null position; a Hand device,
        // for example, starts at HandL.
        if (this.type.getPositions().size() > 0) {
            this.position = this.type.getPositions().get(0);
        }
        this.rawValue = rawValue;
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getRawValue() {
        return rawValue;
    }

    public void setRawValue(int rawValue) {
        this.rawValue = rawValue;
    }

    public boolean isPing() {
        return isPing;
    }

    public void setPing(boolean ping) {
        isPing = ping;
    }

    public boolean isPaired() {
        return isPaired;
    }

    public void setPaired(boolean paired) {
        isPaired = paired;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public PositionType getPosition() {
        return position;
    }

    public void setPosition(PositionType position) {
        this.position = position;
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }

    public EvribexDeviceType getType() {
        return type;
    }

    public byte[] getLastBytes() {
        return lastBytes;
    }

    public void setLastBytes(byte[] lastBytes) {
        this.lastBytes = lastBytes;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }

    public void setAudioJackIn(boolean audioJackIn) {
        this.audioJackIn = audioJackIn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Leaves out rssi, rawValue, enable, type and ping.
     */
    @Override
    public String toString() {
        return "EvribexDevice {" +
                "addr: " + address +
                ", name: " + deviceName +
                ", position: " + position +
                ", battery: " + battery +
                ", isPaired: " + isPaired +
                ", version: " + version +
                ", audioJackIn: " + audioJackIn +
                ", connectionStatus, " + connectionStatus +
                '}';
    }
}
