package com.evribex.bhapticsmanger;

import android.content.Context;

import com.evribex.ble.PairedDeviceManager;
import com.evribex.ble.PairedDeviceManagerImpl;

/**
 * The in-process player: created by the first initialize call, and afresh by the first one after
 * dispose (quit).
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

    /**
     * Disconnects the devices and the streaming hosts; the next initialize builds a new module.
     */
    public static synchronized void dispose() {
        evribexManager.dispose();
        hapticStreamer.dispose();
        hapticPlayer = null;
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
