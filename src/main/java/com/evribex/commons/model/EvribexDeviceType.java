/*
 * Maps a device name and raw value to a product type; each type carries a lower-case name prefix
 * and the body positions it can take. ToDeviceType lower-cases the name. For any name starting
 * with "tact", raw values 509 and 510 pick the suit types. Otherwise it returns the first
 * constant, in declaration order, whose prefix starts the name.
 */
package com.evribex.commons.model;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum EvribexDeviceType {
    Tactosy2("tactosy2_", Arrays.asList(PositionType.ForearmL, PositionType.ForearmR)),
    Tactot("tactot", Arrays.asList(PositionType.Vest)),
    TacSuit40("tactsuitx40", Arrays.asList(PositionType.Vest)),
    TacSuit16("tactsuitx16", Arrays.asList(PositionType.Vest)),
    Tactal("tactal", Arrays.asList(PositionType.Head)),
    Hand("tactosyh", Arrays.asList(PositionType.HandL, PositionType.HandR)),
    Foot("tactosyf", Arrays.asList(PositionType.FootL, PositionType.FootR)),
    GloveL("tactglove (l", Arrays.asList(PositionType.GloveL)),
    GloveR("tactglove (r", Arrays.asList(PositionType.GloveR)),
    Others("unknwon", new ArrayList<>());

    public static final String TAG = LogUtils.makeLogTag(EvribexDeviceType.class);
    private List<PositionType> positions;
    /**
     * Compared against the name lower-cased with Locale.US, so prefixes must be lower-case to
     * match.
     */
    private String deviceNamePrefix;

    public List<PositionType> getPositions() {
        return positions;
    }

    EvribexDeviceType(String prefix, List<PositionType> positions) {
        this.deviceNamePrefix = prefix;
        this.positions = positions;
    }

    public String getPrefix() {
        return deviceNamePrefix;
    }

    public static boolean isEvribexProduct(String deviceName) {
        if (!deviceName.startsWith("Tact")) {
            return false;
        }
        // 508 is neither 509 nor 510, so the suit override is skipped and only the name decides.
        // The "Tact" check here is case-sensitive, while ToDeviceType is not.
        return EvribexDeviceType.ToDeviceType(deviceName, 508) != EvribexDeviceType.Others;
    }

    public static EvribexDeviceType ToDeviceType(String deviceName, int rawValue) {
        try {
            if (deviceName == null) {
                return Others;
            }
            String lowerName = deviceName.toLowerCase(Locale.US);

            // Suit variants are told apart by raw value rather than by name.
            if (lowerName.startsWith("tact")) {
                if (rawValue == 509) {
                    return TacSuit40;
                } else if (rawValue == 510) {
                    return TacSuit16;
                }
            }

            for (EvribexDeviceType type : EvribexDeviceType.class.getEnumConstants()) {

                if (lowerName.startsWith(type.deviceNamePrefix)) {
                    return type;
                }
            }
            // Catches names such as "tactosy_x" that start with "tactosy" but match none of the
            // prefixes above, and maps them to Tactosy2.
            if (lowerName.startsWith("tactosy")) {
                return Tactosy2;
            }
        } catch (Exception e) {
            // Any exception is logged and the method falls through to Others.
            Log.w(TAG, "ToDeviceType: " + e.getMessage() + ", " + deviceName, e);
        }
        return Others;
    }
}
