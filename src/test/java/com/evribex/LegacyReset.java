package com.evribex;

import com.evribex.bhapticsmanger.EvribexManager;
import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.bhapticsmanger.HapticStreamer;

import java.lang.reflect.Field;

/** EvribexModule lives for the process as in the app: a new test disposes the last one's. */
public final class LegacyReset {
    private LegacyReset() {
    }

    public static void resetModule() throws Exception {
        EvribexManager manager = EvribexModule.getEvribexManager();
        HapticStreamer streamer = EvribexModule.getHapticStreamer();
        if (manager != null) manager.dispose();
        if (streamer != null) streamer.dispose();
        for (String name : new String[]{"hapticPlayer", "evribexManager", "hapticStreamer"}) {
            Field field = EvribexModule.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
