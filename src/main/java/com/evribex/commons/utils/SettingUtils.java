package com.evribex.commons.utils;

import com.evribex.commons.model.PositionType;

public class SettingUtils {
    /**
     * The config frame that tells a device which position it plays: one byte, the position's
     * ordinal.
     */
    public static byte[] getConfig(PositionType position) {
        return new byte[]{(byte) position.ordinal()};
    }
}
