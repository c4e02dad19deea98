/*
 * Maps each device constant to the PositionType of the same name; all ten names exist there, so
 * valueOf finds one.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.PositionType;

/**
 * One constant for each device position.
 */
public enum DeviceType {
    Vest, ForearmL, ForearmR, Head, HandL, HandR, FootL, FootR, GloveL, GloveR;

    public static PositionType toPositionType(DeviceType deviceType) {
        return PositionType.valueOf(deviceType.name());
    }
}
