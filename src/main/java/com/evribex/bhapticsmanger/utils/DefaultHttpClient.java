/*
 * Reports connected devices to an analytics endpoint. The static fields hold the endpoint (system
 * property evribex.analytics, with a fallback), player version, app id and platform code. logQuest
 * turns the connected devices into numbered query keys, adds those fields, and hands the encoded
 * query to DefaultHttpRequestTask, which sends it off the calling thread.
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.util.Log;

import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DefaultHttpClient {

    public static final String TAG = DefaultHttpClient.class.getSimpleName();

    private static String url = System.getProperty("evribex.analytics", "https://analytics.example/collect");

    public static String PLAYER_VERSION = "android-sdk-v-1.26";
    /**
     * Keeps its placeholder until SdkRequestHandler sets the real id in legacy mode.
     */
    public static String APP_ID = "appId";

    /**
     * Computed once, when the class is initialized, from AppUtils.isQuest.
     */
    public static String PLATFORM = AppUtils.isQuest() ? "4" : "2";


    public static void logQuest(Context context, List<EvribexDevice> deviceList) {
        try {

            String deviceId = AppUtils.getUniqueDeviceId(context);
            Map<String, String> map = new HashMap<>();
            // Counts connected devices only, so keys run without gaps. For a list of
            // [disconnected, A connected, B connected], A gets the d_1_ keys and B the d_2_ keys.
            int i = 0;
            for (EvribexDevice device : deviceList) {
                if (device.getConnectionStatus() == ConnectionStatus.Connected) {
                    i++;

                    // The address is lower-cased with its colons removed, so "AA:BB:CC" becomes
                    // "aabbcc".
                    map.put("d_" + i + "_id", device.getAddress().toLowerCase(Locale.US).replaceAll(":", ""));
                    map.put("d_" + i + "_name", device.getDeviceName().toLowerCase(Locale.US));
                    map.put("d_" + i + "_version", device.getVersion());
                    map.put("d_" + i + "_is_wired_ath", device.isAudioJackIn() ? "true" : "false");
                }
            }

            // Nothing is sent when no device is connected.
            if (i < 1) {
                return;
            }

            map.put("p", PLATFORM);
            map.put("u_id", deviceId);
            map.put("logged", "false");
            map.put("a_id", APP_ID);
            map.put("p_v", PLAYER_VERSION);
            map.put("is_ath", "false");

            String query = "?" + HttpUtils.urlEncodeUTF8(map);
            new DefaultHttpRequestTask().execute(url, query);
        } catch (Exception e) {
            Log.e(TAG, "logQuest: " + e.getMessage());
        }

    }
}
