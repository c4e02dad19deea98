package com.evribex;

import com.evribex.bhapticsmanger.EvribexModule;

/** EvribexModule lives for the process as in the app: a new test disposes the last one's. */
public final class LegacyReset {
    private LegacyReset() {
    }

    public static void resetModule() {
        if (EvribexModule.getHapticPlayer() != null) EvribexModule.dispose();
    }
}
