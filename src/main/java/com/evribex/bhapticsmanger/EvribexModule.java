package com.evribex.bhapticsmanger;

import android.content.Context;

import com.evribex.ble.PairedDeviceManager;
import com.evribex.ble.PairedDeviceManagerImpl;

/**
 * The in-process player: created once per process by the first initialize call.
 */
public class EvribexModule {
    private static HapticPlayer hapticPlayer;
    private static EvribexManager evribexManager;
    private static HapticStreamer hapticStreamer;

    /**
     * Must run on a thread with a Looper, since EvribexManagerImpl's constructor needs one.
     */
    public static synchronized void initialize(Context context) {
        if (hapticPlayer != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        HapticPlayer player = new HapticPlayerImpl();
        PairedDeviceManager pairedDeviceManager = new PairedDeviceManagerImpl(appContext);
        evribexManager = new EvribexManagerImpl(appContext, player, pairedDeviceManager);
        hapticStreamer = new DefaultHapticStreamer(appContext);
        hapticPlayer = player;
    }

    public static EvribexManager getEvribexManager() {
        return evribexManager;
    }

    public static HapticPlayer getHapticPlayer() {
        return hapticPlayer;
    }

    public static HapticStreamer getHapticStreamer() {
        return hapticStreamer;
    }
}
