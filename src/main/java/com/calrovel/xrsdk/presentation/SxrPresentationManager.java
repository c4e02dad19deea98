/*
 * Keeps at most one Presentation alive for the activity and re-checks the displays whenever
 * DisplayManager reports a change. The constructor registers the listener before its first
 * attempt, so a display added later is caught by onDisplayAdded. Removing the hosting display
 * clears the field, which lets the next added display take the presentation. deinitialize
 * unregisters the listener and dismisses whatever is showing.
 */
package com.calrovel.xrsdk.presentation;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

/**
 * Shows one presentation on the first presentation display other than the activity's own: a
 * QiyiProjection in SDK projection mode, else a QiyiScreenShot. Follows displays being added and
 * removed until deinitialize.
 */
public class SxrPresentationManager implements DisplayManager.DisplayListener {
    static String TAG = "QiyuCasting";

    private final Activity activity;
    /**
     * The caller's display; the loop skips the presentation display with this id.
     */
    private final int displayId;
    private final DisplayManager displayManager;
    private Presentation presentation = null;

    public SxrPresentationManager(Activity activity, int displayId) {
        this.activity = activity;
        this.displayId = displayId;
        this.displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // With a null handler, the callbacks arrive on the calling thread's Looper.
        displayManager.registerDisplayListener(this, null);
        showOnPresentationDisplay();
    }

    private void showOnPresentationDisplay() {
        // One presentation at a time: while one shows, newly added displays are ignored.
        if (presentation != null)
            return;
        for (Display display : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            if (display.getDisplayId() == displayId)
                continue;
            Log.d(TAG, "show presentation on display " + display.getDisplayId());
            if (QiyiPresentation.isSDKProjectionMode())
                presentation = new QiyiProjection(activity, display);
            else
                presentation = new QiyiScreenShot(activity, display);
            presentation.show();
            return;
        }
    }

    private void dismiss() {
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
    }

    @Override
    public void onDisplayAdded(int id) {
        showOnPresentationDisplay();
    }

    @Override
    public void onDisplayRemoved(int id) {
        // Only removal of the display hosting the presentation matters; other removals leave it
        // showing.
        if (presentation != null && presentation.getDisplay().getDisplayId() == id)
            dismiss();
    }

    @Override
    public void onDisplayChanged(int id) {
    }

    public void deinitialize() {
        displayManager.unregisterDisplayListener(this);
        dismiss();
    }
}
