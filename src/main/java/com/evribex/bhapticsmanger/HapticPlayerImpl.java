/*
 * Forwards haptic playback requests to a CoreWrapper and polls it so that a status callback hears
 * about changes. The constructor creates and starts the core; if that fails, coreWrapper stays
 * null and every method returns early with false, a zero array or nothing. Each request that
 * reaches the core starts hapticTimer. The timer's check asks the core whether anything still
 * plays, calls onChange, and stops the timer once playback ends. Dot and path requests are
 * converted into the fixed 20-slot array or the parallel arrays that the core takes.
 */
package com.evribex.bhapticsmanger;

import android.util.Log;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.core.CoreWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HapticPlayerImpl implements HapticPlayer {

    public static final String TAG = LogUtils.makeLogTag(HapticPlayerImpl.class);

    private CoreWrapper coreWrapper;

    /**
     * Keys the core has confirmed as registered; only positive answers are cached and nothing is
     * ever removed.
     */
    private Set<String> registeredSet = new HashSet<String>();

    private HapticTimer hapticTimer;
    /**
     * Package-private and set only through setStatusChangeCallback; while it is null, timer checks
     * return early without polling the core.
     */
    HapticPlayerCallback hapticPlayerCallback;


    public HapticPlayerImpl() {
        Log.v(TAG, "HapticPlayerImpl()" );

        try {
            coreWrapper = new CoreWrapper();
            coreWrapper.start();
        } catch (Exception e) {
            Log.e(TAG, "HapticPlayerImpl: Failed to create coreWrapper " + e.getMessage(), e );
        }

        // The check runs only after a request has started the timer, and this class starts it only
        // after finding coreWrapper non-null, so coreWrapper is set here. With no callback set,
        // the check returns before the stop call, so the timer is not stopped from here.
        hapticTimer = new HapticTimer(new HapticTimer.Callback() {
            @Override
            public void onCheck() {
                if (hapticPlayerCallback == null) {
                    return;
                }
                boolean isPlaying = coreWrapper.checkHaptics();
                hapticPlayerCallback.onChange();
                // onChange fires on every tick, including the one on which checkHaptics reports
                // nothing playing, just before the timer is stopped.
                if (!isPlaying) {
                    hapticTimer.stop();
                }
            }
        });

    }

    @Override
    public void registerProject(String key, String jsonContent) {

        if (coreWrapper == null) {
            Log.v(TAG, "registerProject() coreWrapper null");
            return;
        }

        Log.v(TAG, "registerProject() " + key + ", " + jsonContent);
        coreWrapper.registerProject(key, jsonContent);
        hapticTimer.start();
    }

    @Override
    public void registerProjectReflected(String key, String jsonContent) {

        if (coreWrapper == null) {
            Log.v(TAG, "registerProjectReflected() coreWrapper null");
            return;
        }

        Log.v(TAG, "registerProjectReflected() " + key + ", " + jsonContent);
        coreWrapper.registerProjectReflected(key, jsonContent);
        hapticTimer.start();
    }

    @Override
    public void submitPath(String key, PositionType position, List<PathPoint> points, int durationMillis) {
        if (coreWrapper == null) {
            Log.v(TAG, "submitPath() coreWrapper null");
            return;
        }

        // Splits the points into x, y and intensity arrays of equal length; an empty list gives
        // empty arrays.
        float[] x = new float[points.size()];
        float[] y = new float[points.size()];
        int[] intensity = new int[points.size()];

        for (int i = 0; i < points.size(); i++) {
            x[i] = points.get(i).getX();
            y[i] = points.get(i).getY();
            intensity[i] = points.get(i).getIntensity();
        }

        // The array overload also starts the timer, so the start below repeats it.
        submitPath(key, position.toString(), x, y, intensity, durationMillis);
        hapticTimer.start();
    }

    @Override
    public void submitDot(String key, PositionType position, List<DotPoint> points, int durationMillis) {
        if (coreWrapper == null) {
            Log.v(TAG, "submitDot() coreWrapper null");
            return;
        }

        // The core takes a full 20-slot array. Unlisted dots stay 0, an index outside 0 to 19
        // throws ArrayIndexOutOfBoundsException to the caller, and a repeated index keeps the last
        // value, so (3, 50) then (3, 80) sets slot 3 to 80.
        int[] intensity = new int[20];

        for (DotPoint point : points) {
            intensity[point.getIndex()] = point.getIntensity();
        }

        coreWrapper.submitDotArray(key, position.toString(), intensity, durationMillis);
        hapticTimer.start();
    }

    @Override
    public void submitDot(String key, String position, int[] indexes, int[] intensity, int durationMillis) {
        if (coreWrapper == null) {
            Log.v(TAG, "submitDot() coreWrapper null");
            return;
        }

        int[] intensities = new int[20];
        // indexes and intensity are read in step by position, so intensity must be at least as
        // long as indexes; the same 0 to 19 bounds apply.
        for (int i = 0; i < indexes.length; i++) {
            Log.v(TAG, "submitDot: "+ indexes[i] + ", " + intensity[i]);
            intensities[indexes[i]] = intensity[i];
        }
        coreWrapper.submitDotArray(key, position, intensities, durationMillis);
        hapticTimer.start();
    }

    @Override
    public void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis) {

        if (coreWrapper == null) {
            Log.v(TAG, "submitPath() coreWrapper null");
            return;
        }

        // Only logs; the loop runs over intensity.length, so x and y must be at least as long as
        // intensity.
        for (int i = 0 ; i < intensity.length; i++) {
            Log.v(TAG, "submitPath: " + x[i] + ", " + y[i] + ", " + intensity[i]);
        }

        coreWrapper.submitPathArray(key, position, x, y, intensity, durationMillis);
        hapticTimer.start();
    }

    @Override
    public void submitRegistered(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {


        if (coreWrapper == null) {
            Log.v(TAG, "submitRegistered() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegistered: " + key + ", " + altKey + ", " + intensity + ", " + duration + ", " + offsetAngleX + ", " + offsetY);
        coreWrapper.submitRegisteredWithOption(key, altKey, intensity, duration, offsetAngleX, offsetY);
        hapticTimer.start();
    }

    @Override
    public void submitRegisteredWithTime(String key, int startTime) {

        if (coreWrapper == null) {
            Log.v(TAG, "submitRegisteredWithTime() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegisteredWithTime: " + key + ", " + startTime );
        coreWrapper.submitRegisteredWithTime(key, startTime);
        hapticTimer.start();
    }



    @Override
    public byte[] getPositionStatus(PositionType position) {
        if (coreWrapper == null) {
            Log.v(TAG, "getPositionStatus() coreWrapper null");
            // With no core, every position reads as 20 zero bytes, the same size as the dot array
            // used by submitDot.
            return new byte[20];
        }

        Log.v(TAG, "getPositionStatus: " + position );
        return coreWrapper.getPositionStatus(position.toString());
    }

    @Override
    public void submitRegistered(String key) {

        if (coreWrapper == null) {
            Log.v(TAG, "submitRegistered() coreWrapper null");
            return;
        }

        Log.v(TAG, "submitRegistered: " + key);
        // Plays the project under its own key at intensity and duration 1.0 with no angle or
        // vertical offset; the six-argument call also starts the timer.
        submitRegistered(key, key, 1.0f, 1.0f, 0.0f, 0.0f);
        hapticTimer.start();
    }


    @Override
    public void turnOffAll() {

        if (coreWrapper == null) {
            Log.v(TAG, "turnOffAll() coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOffAll()" );
        coreWrapper.turnOffAll();
        hapticTimer.start();
    }

    @Override
    public void turnOff(String key) {
        if (coreWrapper == null) {
            Log.v(TAG, "turnOff() coreWrapper null");
            return;
        }

        Log.v(TAG, "turnOff() " + key);
        coreWrapper.turnOff(key);
        hapticTimer.start();
    }

    @Override
    public boolean isRegistered(String key) {
        if (coreWrapper == null) {
            Log.v(TAG, "isRegistered() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isRegistered() " + key);
        // A cached key is answered without asking the core. A false answer is not cached, so the
        // core is asked again next time.
        if (registeredSet.contains(key)) {
            Log.v(TAG, "isRegistered() hit cache" + key);
            return true;
        }

        boolean result = coreWrapper.isRegistered(key);
        if (result) {
            registeredSet.add(key);
        }
        return result;
    }

    @Override
    public boolean isPlaying(String key) {
        if (coreWrapper == null) {
            Log.v(TAG, "isPlaying() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isPlaying() " + key);
        return coreWrapper.isPlaying(key);
    }

    @Override
    public boolean isAnythingPlaying() {
        if (coreWrapper == null) {
            Log.v(TAG, "isAnythingPlaying() coreWrapper null");
            return false;
        }

        Log.v(TAG, "isAnythingPlaying() " );
        return coreWrapper.isAnythingPlaying();
    }

    @Override
    public void setStatusChangeCallback(HapticPlayerCallback callback) {
        if (coreWrapper == null) {
            Log.v(TAG, "setStatusChangeCallback() coreWrapper null");
            return;
        }

        // With no core the callback is dropped, because no request will ever start the timer.
        this.hapticPlayerCallback = callback;
    }


}
