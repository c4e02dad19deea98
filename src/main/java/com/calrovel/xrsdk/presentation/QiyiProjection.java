/*
 * Shows a Presentation on a given display, fills it with a single SurfaceView and forwards that
 * view's surface lifecycle to native code. onCreate builds the layout and registers this object as
 * the holder's callback. From then on, each surface change passes the Surface with its format and
 * size to native code, and destruction sends a call with no arguments. Both native calls are made
 * while holding this instance's monitor, so they never overlap for the same instance.
 */
package com.calrovel.xrsdk.presentation;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

public class QiyiProjection extends Presentation
    implements SurfaceHolder.Callback
{

    static {
        // Loading a library that the same class loader has already loaded has no further effect,
        // so sharing it with other classes is harmless.
        System.loadLibrary("QiyuXRCore");
    }

    /**
     * Null until onCreate runs; created afresh on each onCreate.
     */
    public SurfaceView mSurfaceView;

    private String TAG = "QiyuCasting";

    public QiyiProjection(Context context, Display display) {
        super(context, display);
        Log.d(TAG, "QiyiProjection constructed");
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        String infoStr = "QiyiProjection " +
            "Name: " + getDisplay().getName() +
            " DisplayId: " + getDisplay().getDisplayId();
        Log.d(TAG, "QiyiProjection onCreate: " + infoStr);
        LinearLayout parentLayout = new LinearLayout(getContext());
        parentLayout.setLayoutParams(
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        parentLayout.setOrientation(LinearLayout.VERTICAL);

        mSurfaceView = new SurfaceView(getContext());
        // Match-parent in both directions plus weight 1.0 lets the surface take all the space the
        // vertical parent gives it.
        mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, //has to be width of the display?
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f));
        // Registered before the view is attached, so the first surfaceCreated and surfaceChanged
        // callbacks cannot be missed.
        mSurfaceView.getHolder().addCallback(this);
        parentLayout.addView(mSurfaceView);
        setContentView(parentLayout);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Nothing is forwarded here; Android calls surfaceChanged at least once right after
        // creation, and that call hands the surface to native code.
        Log.d(TAG, "QiyiProjection SurfaceView surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "QiyiProjection SurfaceView surfaceDestroyed");

        synchronized (this) {
            // Android may release the surface once this callback returns, so native code must stop
            // using it before the call comes back.
            qiyiPorjectionSurfaceDestroyed();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "QiyiProjection SurfaceView surfaceChanged "
            + "(" + holder.getSurface()
            + ", " + format
            + ", " + width + "x" + height
            + ")");
        synchronized (this) {
            // Called on every format or size change; for example, two different sizes in a row
            // lead to two native calls, each with its own width and height.
            qiyiPorjectionSurfaceChanged(holder.getSurface(), format, width, height);
        }
    }

    private native static void qiyiPorjectionSurfaceChanged(Surface surface, int format, int width, int height);

    private native static void qiyiPorjectionSurfaceDestroyed();
}
