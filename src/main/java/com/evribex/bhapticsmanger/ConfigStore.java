/*
 * Keeps string settings in an in-memory concurrent map backed by a JSON object file in the app's
 * files directory. The constructor loads the file once. After that, every read is served from the
 * map, and every write updates the map and then rewrites the whole file from it. Booleans are
 * stored as their string form on top of the string accessors.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.utils.LogUtils;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ConfigStore {


    public static final String TAG = LogUtils.makeLogTag(ConfigStore.class);

    /**
     * Shared by callers on any thread. ConcurrentHashMap rejects null keys and values, and the
     * accessors catch and log the resulting exceptions.
     */
    private Map<String, String> configs = new ConcurrentHashMap<>();

    private String fileName;
    private Context context;

    public ConfigStore(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        readFromFile();
    }

    public boolean getBoolean(String key, boolean defaultValue) {

        try {
            String def = String.valueOf(defaultValue);
            // Boolean.valueOf is true only for "true" in any letter case, so a stored "yes" or "1"
            // reads as false rather than as the default.
            return Boolean.valueOf(getString(key, def));
        } catch (Exception e) {
            Log.w(TAG, "getBoolean: " + e.getMessage(), e);
        }
        return defaultValue;

    }


    public void setBoolean(String key, boolean value) {
        try {
            setString(key, String.valueOf(value));
        } catch (Exception e) {
            Log.w(TAG, "setBoolean: " + e.getMessage(), e);
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            // A null key makes containsKey throw; the exception is logged and the default is
            // returned.
            if (configs.containsKey(key)) {
                return configs.get(key);
            }
        } catch (Exception e) {
            Log.d(TAG, "getString: " + e.getMessage(), e);
        }
        return defaultValue;
    }

    public void setString(String key, String value) {
        try {
            // The map is updated before the write, so if writing fails the value still holds for
            // this process but is lost on restart.
            configs.put(key, value);
            writeToFile();
        } catch (Exception e) {
            Log.d(TAG, "setString: " + e.getMessage(), e);
        }
    }

    private void readFromFile() {
        File file = getFile();
        if (file == null) {
            Log.i(TAG, "File not exist.");
            return;
        }
        try {
            String json = FileUtils.readFile(file);
            JSONObject obj = new JSONObject(json);
            Iterator<String> iterator = obj.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // A read or parse failure is logged and ends loading, keeping any entries already
                // copied, so the store can start partly or fully empty.
                configs.put(key, obj.getString(key));
            }
        } catch (Exception e) {
            Log.w(TAG, "readFromFile: " + e.getMessage());
        }
    }

    private void writeToFile() {

        File file = getFile();

        if (file == null) {
            return;// file not exist.
        }

        JSONObject json = new JSONObject();
        Collection<String> keys = configs.keySet();

        for (String key : keys) {
            String item = configs.get(key);
            try {
                json.put(key, item);
            } catch (Exception e) {
                Log.w(TAG, "writeToFile: " + e.getMessage());
            }
        }
        try {
            String str = json.toString();
            FileUtils.writeFile(file, str);
        } catch (Exception e) {
            Log.w(TAG, "writeToFile: " + e.getMessage());
        }
    }

    private File getFile() {
        File file = new File(context.getFilesDir(), fileName);
        Log.v(TAG, "getFile: " + file);
        return file;
    }

}
