/*
 * Native code calls enablePresentation to create or tear down one shared presentation manager,
 * held in a static field. Both the enable and the disable branch post their work to the activity's
 * UI thread. The field is therefore read and written only on that thread, and requests run in the
 * order they were posted. The remaining methods are entry points into the native library loaded
 * below.
 */
package com.calrovel.xrsdk.presentation;

import android.app.Activity;
import android.util.Log;

public class QiyiPresentation {
    static String TAG = "QiyuCasting";

    /**
     * Null means no manager is active; it stays set across calls until a disable clears it.
     */
    private static SxrPresentationManager sSxrPresentationManager = null;

    static {
        // Runs when the class is first used, so the native methods below are bound before any of
        // them can be called.
        System.loadLibrary("QiyuXRCore");
    }

    public static void enablePresentation(final Activity act, final boolean isEnabled) {
        Log.d(TAG, "enablePresentation from native, isEnabled = " + isEnabled);
        if (isEnabled) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The default display of the activity's own window, read on the UI thread and
                    // handed to the manager's constructor.
                    final int displayId = act.getWindowManager().getDefaultDisplay().getDisplayId();
                    try {
                        // A repeated enable keeps the existing manager, so a second enable in a
                        // row does nothing.
                        if (sSxrPresentationManager == null) {
                            sSxrPresentationManager = new SxrPresentationManager(act, displayId);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception thrown in enablePresentation");
                    }
                }
            });
        } else {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the UI thread, after any enable posted before this disable.
                    if (sSxrPresentationManager != null) {
                        sSxrPresentationManager.deinitialize();
                        // Cleared so that the next enable builds a fresh manager instead of
                        // reusing one that was torn down.
                        sSxrPresentationManager = null;
                    }
                }
            });
        }
    }

    public static native boolean isSDKPresentationMode();
    public static native boolean isSDKProjectionMode();

    public static native boolean isDefaultPresentScreen();

    public static native void setPresentationMode(int mode);

    public static native void setPresentScreenMode(int mode);

    public static native void setMediaProjectionMode(int mode);

}
