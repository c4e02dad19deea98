/*
 * Shows a Presentation on a given display whose only content is a SurfaceView, and passes the
 * surface's lifecycle on to native code through its own pair of native methods. onCreate lays out
 * the view and registers this object as the holder's callback. After that, each change sends the
 * Surface, its format and its size to native code, and destruction sends a call with no arguments.
 * The native calls hold this instance's monitor, so for one instance they never overlap.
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

public class QiyiScreenShot extends Presentation
    implements SurfaceHolder.Callback
{

    static {
        // A second load of a library that the same class loader has already loaded has no effect,
        // so each class may request it.
        System.loadLibrary("QiyuXRCore");
    }

    /**
     * Null before onCreate; replaced each time onCreate runs.
     */
    public SurfaceView mSurfaceView;

    private String TAG = "QiyuCasting";
    /**
     * Put in front of every log message so that these lines can be told apart from others that
     * share the same tag.
     */
    private String TAG_NAME = "QiyiScreenShot";

    public QiyiScreenShot(Context context, Display display) {
        super(context, display);
        Log.d(TAG, TAG_NAME + ", constructed");
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        String infoStr = TAG_NAME + " " +
                "Name: " + getDisplay().getName() +
                " DisplayId: " + getDisplay().getDisplayId();
        Log.d(TAG, TAG_NAME + " onCreate: " + infoStr);
        LinearLayout parentLayout = new LinearLayout(getContext());
        parentLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        parentLayout.setOrientation(LinearLayout.VERTICAL);

        mSurfaceView = new SurfaceView(getContext());
        // Match-parent width and height with weight 1.0 give the surface all the space of the
        // vertical parent.
        mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, //has to be width of the display?
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f));
        // Registering before setContentView attaches the view makes sure the first surface
        // callbacks reach this object.
        mSurfaceView.getHolder().addCallback(this);
        parentLayout.addView(mSurfaceView);
        setContentView(parentLayout);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Nothing is sent to native code on creation; the surfaceChanged call that Android always
        // makes right after creation delivers the surface and its size.
        Log.d(TAG, TAG_NAME + " SurfaceView surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, TAG_NAME + " SurfaceView surfaceDestroyed");

        synchronized (this) {
            // The surface may be released as soon as this callback returns, so native code has to
            // finish with it within this call.
            qiyiScreenShotSurfaceDestroyed();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, TAG_NAME + " SurfaceView surfaceChanged "
                + "(" + holder.getSurface()
                + ", " + format
                + ", " + width + "x" + height
                + ")");
        synchronized (this) {
            // Runs for every change reported by the holder; each resize calls the native side
            // again with the new width and height.
            qiyiScreenShotSurfaceChanged(holder.getSurface(), format, width, height);
        }
    }

    private native static void qiyiScreenShotSurfaceChanged(Surface surface, int format, int width, int height);

    private native static void qiyiScreenShotSurfaceDestroyed();
}
