/*
 * Static helpers that read identity from Android: the package name as an app id, the secure
 * ANDROID_ID, and a display name built from Build.MANUFACTURER and Build.MODEL. isQuest checks for
 * "Quest" in that display name.
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class AppUtils {

    public static final String TAG = AppUtils.class.getSimpleName();

    public static String getAppId(Context ctx) {
        try {
            return ctx.getApplicationInfo().packageName;
        } catch (Exception e) {
            Log.d(TAG, "getAppId: " + e.getMessage());
            return "unknown-android";
        }
    }
    /**
     * Returns null when the lookup throws, so callers can get a null id.
     */
    public static String getUniqueDeviceId(Context ctx) {
        try {
            return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.d(TAG, "getUniqueDeviceId: " + e.getMessage());
            return null;
        }
    }

    public static boolean isQuest() {
        String modelName = getDeviceName();
        // The check is case-sensitive and runs on the combined name, so "Quest" can match in
        // either the manufacturer or the model part.
        return modelName.contains("Quest");
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is left out when the model already starts with it, ignoring case.
        // Manufacturer "acme" with model "acme one" gives "Acme one", while model "One" gives
        // "Acme One".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased. Null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
