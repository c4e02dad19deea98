/*
 * Holds the GATT UUIDs of the motor service. The last digit of the first group tells them apart:
 * the service uses 1, and the characteristics CHAR_MOTOR, CHAR_CONF, CHAR_VERSION, CHAR_BATTERY
 * and CHAR_DEFAULT_NOTI use 2 to 6.
 */
package com.evribex.ble;

import java.util.UUID;

/**
 * The device's motor service and its characteristics, all on one base UUID.
 */
public class BluetoothLeConstants {
    public static final UUID SERIVCE_MOTOR_UUID = UUID.fromString("5e1e0001-7a3c-4d6f-746f-724861707469");
    public static final UUID CHAR_MOTOR_UUID = UUID.fromString("5e1e0002-7a3c-4d6f-746f-724861707469");
    public static final UUID CHAR_CONF_UUID = UUID.fromString("5e1e0003-7a3c-4d6f-746f-724861707469");
    public static final UUID CHAR_VERSION_UUID = UUID.fromString("5e1e0004-7a3c-4d6f-746f-724861707469");
    public static final UUID CHAR_BATTERY_UUID = UUID.fromString("5e1e0005-7a3c-4d6f-746f-724861707469");
    public static final UUID CHAR_DEFAULT_NOTI_UUID = UUID.fromString("5e1e0006-7a3c-4d6f-746f-724861707469");
}
