/*
 * Lists the display refresh rates the app may use and switches between them. The constructor keeps
 * the rates of supported modes at or below the system peak, then applies a default rate.
 * setFrameRate claims frameState under a lock, lets the UI thread pick a matching mode and set it
 * on the window, and polls until the UI thread reports success or failure, so only one switch runs
 * at a time.
 */
package com.calrovel.xrsdk.core;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class FpsManager {
    public static final String TAG = "FpsManager";
    private static final int DEFAULT_DISPLAY = 0;
    private final String PEAK_REFRESH_RATE = "peak_refresh_rate";
    /**
     * The requested rate, written under the lock and read by the UI-thread task.
     */
    float rate_;
    // 0 idle, 1 switching, 2 switched, 3 failed
    volatile int frameState;
    private Activity context_;
    /**
     * Truncated rates of modes at or below the peak plus 1 Hz, in the order the display lists
     * them; it stays null if construction fails before it is filled.
     */
    float[] fRate;
    Display.Mode[] modes;

    public FpsManager(Activity context) {
        fRate = null;
        modes = null;
        frameState = 0;
        this.context_ = context;
        try {
            DisplayManager dm = context.getSystemService(DisplayManager.class);
            this.modes = dm.getDisplay(DEFAULT_DISPLAY).getSupportedModes();
            float peakRefreshRate = Settings.System.getFloat(context.getContentResolver(), PEAK_REFRESH_RATE, 0.0f);
            // An unset peak (0) falls back to 72 Hz.
            if (0 == peakRefreshRate) {
                peakRefreshRate = 72.0f;
                Log.d(TAG, "PEAK_REFRESH_RATE is 0 , set default 72hz");
            }
            // The first pass counts qualifying modes so fRate can be sized exactly. With a peak of
            // 90 and modes at 72, 90 and 120, fRate becomes {72, 90}.
            int validNum = 0;
            for (int i = 0; i < modes.length; i++) {
                if (this.modes[i].getRefreshRate() <= (peakRefreshRate + 1.0f)) {
                    validNum++;
                }
            }
            this.fRate = new float[validNum];
            validNum = 0;
            for (int i = 0; i < modes.length; i++) {
                float refreshRate = this.modes[i].getRefreshRate();
                if (refreshRate <= (peakRefreshRate + 1.0f)) {
                    this.fRate[validNum] = (int) refreshRate;
                    Log.d(TAG, "get valuable FrameRates:" + this.fRate[validNum]);
                    validNum++;
                }
            }
            // The result is ignored; a busy or failed switch leaves the display mode unchanged.
            setFrameRate(getDefaultRefreshRate());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public float getDefaultRefreshRate()
    {
        // 72 is returned when the property is empty or cannot be read or parsed.
        float fps = 72.0f;
        String key = "persist.sys.fps.default";
        String method = "get";
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            final Class<?> parameterTypes[] = new Class<?>[1];
            parameterTypes[0] = String.class;
            Method mMethodGet;
            Object[] arguments = new Object[1];
            arguments[0] = key;
            mMethodGet = SystemProperties.getMethod(method, parameterTypes);
            String value = (String)mMethodGet.invoke(SystemProperties, arguments);
             if(!value.equals(null) && !value.equals("")){
                 fps = Float.parseFloat(value);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return fps;
    }

    public boolean setFrameRate(float rate) throws InterruptedException {
        synchronized (this) {
            // A second caller while a switch is running gets false at once instead of waiting.
            if (this.frameState != 0) {
                Log.d(TAG, "setFrameRate is working wait for:" + rate);
                return false;
            }
            Log.d(TAG, "setFrameRate start:" + rate);
            this.rate_ = rate;
            this.frameState = 1;
        }
        // Activity.runOnUiThread runs the task immediately when already on the UI thread, so the
        // wait loop below then sees the final state directly.
        this.context_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DisplayManager dm = context_.getSystemService(DisplayManager.class);
                    Display.Mode[] modes = dm.getDisplay(DEFAULT_DISPLAY).getSupportedModes();
                    int modId = -1;
                    for (Display.Mode md : modes) {
                         // A mode is chosen only if the request is within 1 Hz of both the mode
                         // and some rate in fRate, and the last such mode wins. With fRate {72,
                         // 90}, a request of 89.5 picks the 90 Hz mode, while 120 leaves -1 and
                         // sets state 3.
                         if (rate_ >= (md.getRefreshRate()-1) &&
                                rate_ <= (md.getRefreshRate()+1)) {
                            for(float fps:fRate){
                                 if (rate_ >= (fps-1) && rate_ <= (fps+1)){
                                     modId = md.getModeId();
                                 }
                            }
                        }
                    }
                    if ( -1 != modId) {
                        Window window = context_.getWindow();
                        WindowManager.LayoutParams windowParams = window.getAttributes();
                        windowParams.preferredDisplayModeId = modId;
                        window.setAttributes(windowParams);
                        frameState = 2;
                    } else {
                        frameState = 3;
                    }
                }catch(Exception e)
                {
                    frameState = 3;
                    e.printStackTrace();
                }
                Log.d(TAG, "setFrameRate end:" + frameState);
            }
        });
        // wait for the UI thread to finish switching
        while(this.frameState == 1){
            Thread.currentThread().sleep(1);
        }
        boolean ok = (this.frameState == 2);
        // Resetting to 0 releases the claim so the next setFrameRate can start.
        this.frameState = 0;
        Log.d(TAG, "setFrameRate ok");
        return ok;
    }
    public float getCurFrameRate(){
        DisplayManager dm = context_.getSystemService(DisplayManager.class);
        Display display = dm.getDisplay(DEFAULT_DISPLAY);
        // Truncates, so 89.9 Hz is reported as 89.
        float rate = (int)display.getRefreshRate();
        Log.d(TAG, "getCurFrameRate:" + rate);
        return rate;
    }
    public float[] getFrameRates(){
        return this.fRate;
    }
}
