/*
 * Keeps a cached copy of the boundary settings and geometry published by a content provider, and
 * feeds the geometry to native code. The constructor registers one observer on the parent URI,
 * including descendants, and then reads settings before data, because readData skips the points
 * when the system hides the boundary. Afterwards the observer re-runs readSetting or readData by
 * matching the changed path. Visibility requests go both to private preferences and to the
 * provider, so recoveryBoundaryShow can later push the stored choice back.
 */
package com.calrovel.xrsdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Method;

public class BoundaryHelper {
    /**
     * Mutable snapshot handed out by reference through getData, so callers see each later refresh;
     * its fields hold these defaults until a read replaces them.
     */
    public class BoundaryData {
        /**
         * Shape mode from a system property; the value 3 selects the customized point list in
         * readData.
         */
        public int bType = 1;
        public float floorLevel = -1.6f;          // y
        public float [] dimensions = new float[] { 0,0,0 }; // x y z dimensions
        public boolean visiable = false; //show boundary line
        public float sensitivity = 0.2f; // system boundary sensitivity
        public boolean visiable_system = true; //system show visiable
        public boolean downHeadShow = true;
    }
    private BoundaryData _data;
    private Context context;
    /**
     * The observer watches uri with its descendants; uri_data and uri_setting are the two child
     * paths it reacts to and reads.
     */
    public final Uri uri          = Uri.parse("content://com.iqiyi.vr.provider/guard");
    public final Uri uri_data     = Uri.parse("content://com.iqiyi.vr.provider/guard/5");
    public final Uri uri_setting  = Uri.parse("content://com.iqiyi.vr.provider/guard/1");

    public final String TAG = "BoundaryHelper";
    public final String CKEY_IS_BOUNDARY_SHOW = "isBoundaryShow";
    public final String SDK_CONFIG_NAME = "vrsdkconfig";
    private ServiceContentObserver serviceContentObserver = null;
    /**
     * Used when the provider gives no sensitivity; it equals the BoundaryData default.
     */
    private final float DEFAULT_COLLIDE_THRESHOLD = 0.2f;

    public BoundaryHelper(Context context) {
        this._data = new BoundaryData();
        this.context = context;
        serviceContentObserver = new ServiceContentObserver();
        context.getContentResolver().registerContentObserver(uri, true, serviceContentObserver );
        this.readSetting();
        this.readData();
    }

    public BoundaryData getData() { return _data; }

    /**
     * Restores the last visibility saved by setVisible, or false if none was saved, only when it
     * differs from the cached value. It calls setVisibleInner so the saved preference is not
     * rewritten.
     */
    public void recoveryBoundaryShow() {
        Log.d(TAG, "recover boundary start.");
        SharedPreferences Prefs = context.getSharedPreferences(SDK_CONFIG_NAME, Context.MODE_PRIVATE);
        if (Prefs == null)
            return;
        boolean oldBoundaryShowSetting = Prefs.getBoolean(CKEY_IS_BOUNDARY_SHOW, false);
        boolean currentBoundaryShowSetting = this.getData().visiable;
        if (currentBoundaryShowSetting != oldBoundaryShowSetting)
        {
            Log.d(TAG, "recover boundary set visible:" + oldBoundaryShowSetting);
            this.setVisibleInner(oldBoundaryShowSetting);
        }
    }
    public int getLastWorkingBoundaryShapeMode() {
        int shapeMode = 0;
        // Reads the property through reflection on android.os.SystemProperties.get(String). An
        // empty value or any failure, including a non-numeric value, yields 0; the value is parsed
        // as a long and narrowed to int.
        String key = "persist.sys.boundary.shape.mode";
        String method = "get";
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            final Class<?> parameterTypes[] = new Class<?>[1];
            parameterTypes[0] = String.class;
            Method mMethodGet;
            Object[] arguments = new Object[1];
            arguments[0] = key;
            mMethodGet = SystemProperties.getMethod(method, parameterTypes);
            String value = (String) mMethodGet.invoke(SystemProperties, arguments);
            if(value.equals(null) || value.equals("")){
                return 0;
            }else{
                shapeMode = (int)Long.parseLong(value);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return shapeMode;
    }

    /**
     * Asks the boundary provider to show or hide the boundary line.
     * @param visible requested visibility
     */
    private boolean setVisibleInner(boolean visible) {
        // The provider takes string values, so true is sent as "true"; success means the update
        // reported at least one row.
        try {
            ContentValues values = new ContentValues();
            values.put("appRequestShow", String.valueOf(visible));
            int row = context.getContentResolver().update(uri_setting, values, null, null);
            Log.d(TAG, "setVisible row:" + row);
            return row > 0;
        } catch (Exception ee) {
            Log.e(TAG, "setVisibleInner error", ee);
            return false;
        }
    }
    /**
     * Stores the requested visibility in the preferences, then passes it to the provider.
     * @param visible requested visibility
     */
    public boolean setVisible(boolean visible) {
        try
        {
            // The preference is written with commit, synchronously, before the provider call; a
            // failure here is only logged, and the provider is still updated.
            SharedPreferences Prefs = context.getSharedPreferences(SDK_CONFIG_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = Prefs.edit();
            ed.putBoolean(CKEY_IS_BOUNDARY_SHOW, visible);
            ed.commit();
        } catch (Exception ex){
            Log.e(TAG, "setVisible error", ex);
        }
        return setVisibleInner(visible);
    }
    /**
     * Passes the down-head-show setting to the boundary provider.
     * @param downHeadShow requested setting
     */
    public boolean setDownHeadShow(boolean downHeadShow) {
        // Uses the same provider row and string encoding as setVisibleInner, and does not touch
        // the saved preferences.
        try {
            ContentValues values = new ContentValues();
            values.put("downHeadShow", String.valueOf(downHeadShow));
            int row = context.getContentResolver().update(uri_setting, values, null, null);
            Log.d(TAG, "setDownHeadShow row:" + row);
            return row > 0;
        } catch (Exception ee) {
            Log.e(TAG, "setDownHeadShow error", ee);
            return false;
        }
    }

    /**
     * Re-reads the visibility, sensitivity, system visibility and down-head flags from the first
     * settings row. A null column keeps that field's current value, except sensitivity, which
     * resets to the default.
     */
    public void readSetting() {
        Log.i(TAG, "readSetting");
        try {
            // Every column read below is projected. A missing column or bad number ends the read
            // in the catch, and fields set before that keep their new values.
            try (Cursor cursor = context.getContentResolver().query(uri_setting, new String[]{"appRequestShow", "sensitivity", "systemRequestShow", "downHeadShow"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String value; //appRequestShow
                    value = cursor.getString(cursor.getColumnIndexOrThrow("appRequestShow"));
                    if (value != null) {
                        // Boolean.parseBoolean yields true only for "true" in any case, so any
                        // other text reads as false.
                        _data.visiable = Boolean.parseBoolean(value);
                        Log.d(TAG, "readSetting visiable:" + _data.visiable);
                    }
                    value = cursor.getString(cursor.getColumnIndexOrThrow("sensitivity"));
                    if (value != null) {
                        // Maps the raw integer linearly around 0.2: 50 gives 0.2, 100 gives 0.3
                        // and 0 gives 0.1. A non-number ends the read in the catch.
                        _data.sensitivity = (Integer.parseInt(value) - 50) / 50.0f * 0.1f + 0.2f;
                    } else
                        _data.sensitivity = DEFAULT_COLLIDE_THRESHOLD;
                    Log.d(TAG, "readSetting sensitivity:" + _data.sensitivity);
                    value = cursor.getString(cursor.getColumnIndexOrThrow("systemRequestShow"));
                    if (value != null) {
                        _data.visiable_system = Boolean.parseBoolean(value);
                        Log.d(TAG, "readSetting visiable_system:" + _data.visiable_system);
                    }
                    value = cursor.getString(cursor.getColumnIndexOrThrow("downHeadShow"));
                    if (value != null) {
                        _data.downHeadShow = Boolean.parseBoolean(value);
                        Log.d(TAG, "readSetting downHeadShow:" + _data.downHeadShow);
                    }
                }
            }
        } catch (Exception ee) {
            Log.e(TAG, "readSetting error", ee);
        }
    }
    public void readData() {
        Log.i(TAG, "readData");
        // The shape mode is read first, from the system property, so it is set even when the query
        // below fails.
        _data.bType = getLastWorkingBoundaryShapeMode();
        Log.i(TAG, "readData bType:" + _data.bType);
        try {
            try (Cursor cursor = context.getContentResolver().query(uri_data, new String[]{"customizeData", "defaultData", "customizeDepth"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String value;
                    value = cursor.getString(cursor.getColumnIndexOrThrow("customizeDepth"));
                    // A missing depth falls back to the same -1.6 default that BoundaryData starts
                    // with.
                    if (value == null)
                        _data.floorLevel = -1.6f;
                    else
                        _data.floorLevel = Float.parseFloat(value);
                    Log.i(TAG, "readData floorLevel:" + _data.floorLevel);
                    // Bounds start at 0 and points start empty, so an empty customized list gives
                    // zero width and length, and a hidden boundary pushes an empty array.
                    float xMin = 0.0f;
                    float xMax = 0.0f;
                    float zMin = 0.0f;
                    float zMax = 0.0f;
                    float[] temPoints = new float[0];
                    // When the system hides the boundary, no points are built and dimensions keep
                    // their previous values, but the empty array is still sent to native code.
                    if (_data.visiable_system) {
                        if (_data.bType == 3) {
                            // customized boundary: flat list of x y z triples
                            String customizeData = cursor.getString(cursor.getColumnIndexOrThrow("customizeData"));
                            // Tokens are x y z triples. x sits at indices 0, 3, 6 and z at 2, 5,
                            // 8, and y does not affect the extent. For example, "0 0 0 2 0 1"
                            // gives width 2 and length 1. An absent or empty list gives no points.
                            String[] pointerStrings = customizeData == null || customizeData.isEmpty() ? new String[0] : customizeData.split(" ");
                            temPoints = new float[pointerStrings.length];
                            for (int index = 0; index < pointerStrings.length; index++) {
                                temPoints[index] = Float.parseFloat(pointerStrings[index]);
                                if (index % 3 == 0) {
                                    // The first x, and likewise the first z, seeds both bounds, so
                                    // extents are measured between real points rather than from
                                    // the origin.
                                    if (index == 0) {
                                        xMin = temPoints[index];
                                        xMax = temPoints[index];
                                    } else if (temPoints[index] > xMax)
                                        xMax = temPoints[index];
                                    else if (temPoints[index] < xMin)
                                        xMin = temPoints[index];
                                } else if ((index - 2) % 3 == 0) {
                                    if (index == 2) {
                                        zMin = temPoints[index];
                                        zMax = temPoints[index];
                                    } else if (temPoints[index] > zMax)
                                        zMax = temPoints[index];
                                    else if (temPoints[index] < zMin)
                                        zMin = temPoints[index];
                                }
                            }
                            _data.dimensions[0] = xMax - xMin; //Width
                            // Height is fixed at 3; the y tokens reach native code only through
                            // the point array.
                            _data.dimensions[1] = 3.0f;
                            _data.dimensions[2] = zMax - zMin; //Length
                            Log.i(TAG, "readData dimensions xMax:" + xMax + " xMin:" + xMin + " zMax:" + zMax + " zMin:" + zMin);
                        } else {
                            // default boundary: centre x, y, z and radius of a cylinder
                            String defaultData = cursor.getString(cursor.getColumnIndexOrThrow("defaultData"));
                            if (defaultData != null) {
                                String data[] = defaultData.split(" ");
                                // Anything but exactly four tokens leaves the points empty and the
                                // dimensions unchanged. The second token is ignored and the floor
                                // level is used instead. For example, "1 0 2 1.5" gives a ring of
                                // radius 1.5 around (1, floor, 2) and dimensions of 3 by 3 by 3.
                                if (data.length == 4) {
                                    float cX = Float.parseFloat(data[0]);
                                    float cY = _data.floorLevel;
                                    float cZ = Float.parseFloat(data[2]);
                                    float r = Float.parseFloat(data[3]);
                                    temPoints = produceCylinderBoundaryVertex(cX, cY, cZ, r);
                                    _data.dimensions[0] = r * 2;
                                    _data.dimensions[1] = 3.0f;
                                    _data.dimensions[2] = _data.dimensions[0];
                                    Log.i(TAG, "readData dimensions r:" + r);
                                }
                            }
                        }
                    }
                    // Unity gets the native calls on mainHandler's thread, with the points and
                    // mode copied into final locals so the posted task uses this read's values.
                    // Other app types call native code on the current thread, which may be the
                    // observer's callback thread.
                    if (AndroidPlugin.eAppType == AndroidPlugin.EAppType.AT_Unity) {
                        final float[] tempPoints = temPoints;
                        final int bType = _data.bType;
                        AndroidPlugin.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Recentering comes before the new points, and the shape change is
                                // reported last.
                                AndroidPlugin.sxrRecenter();
                                AndroidPlugin.updateBoundaryPoints(tempPoints);
                                // The shape mode read together with these points.
                                AndroidPlugin.onBoundaryChanged(bType);
                            }
                        });
                    } else {
                        AndroidPlugin.sxrRecenter();
                        AndroidPlugin.updateBoundaryPoints(temPoints);
                        AndroidPlugin.onBoundaryChanged(_data.bType);
                    }
                    Log.i(TAG, "readData points:" + temPoints.length);
                }
            }
        } catch (Exception ee) {
            Log.e(TAG, "readData error", ee);
        }
    }
    private float[] produceCylinderBoundaryVertex(float cX, float cY, float cZ, float r) {
        // 200 vertices of x y z each, 600 floats, evenly spaced around the whole circle.
        float temPoints[] = new float[200 * 3];
        for (int index = 0; index < 200; index++) {
            int startIndex = index * 3;
            // The angle steps by 2π/200; index 50 gives π/2, which is the point (cX, cY, cZ - r)
            // because z uses the negated sine.
            float theta = (float) (2 * index * Math.PI / 200);
            temPoints[startIndex] = cX + r * (float) Math.cos(theta);
            temPoints[startIndex + 1] = cY;
            temPoints[startIndex + 2] = cZ + (-r) * (float) Math.sin(theta);
        }
        return temPoints;
    }

    private class ServiceContentObserver extends ContentObserver
    {
        public ServiceContentObserver()  {
            // With no Handler, onChange runs on whichever thread delivers the notification rather
            // than on a looper.
            super(null);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange selfChange:" + selfChange + " uri:" + uri);
            // A change on the data path re-reads geometry and one on the setting path re-reads
            // settings; other paths under the tree are ignored.
            if (uri.getPath().equals(uri_data.getPath())){
                readData();
            }else if (uri.getPath().equals(uri_setting.getPath())) {
                readSetting();
            }
        }
    }
}
