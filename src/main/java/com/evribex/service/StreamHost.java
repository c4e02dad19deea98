/*
 * Holds one streaming host address with a connected flag, and converts it to and from JSON.
 * getStreamingHosts in the service client builds these objects from strings sent by the player
 * service.
 */
package com.evribex.service;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamHost {

    public static final String TAG = LogUtils.makeLogTag(StreamHost.class);
    private String ip;
    private boolean connected;

    /**
     * New hosts start disconnected. fromJsonString then overwrites the flag with the parsed value.
     */
    public StreamHost(String ip) {
        this.ip = ip;
        this.connected = false;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    public static StreamHost fromJsonString(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            // Both ip and connected are required. A missing key or a wrong type makes the method
            // log and return null.
            StreamHost host = new StreamHost(jsonObject.getString("ip"));
            host.setConnected(jsonObject.getBoolean("connected"));
            return host;
        } catch (Exception e) {
            Log.w(TAG, "fromJsonString: " + str + " " + e.getMessage(), e);
            return null;
        }
    }

    // object to json string
    public static String toJsonString(StreamHost host) {
        try {
            JSONObject jsonObject = new JSONObject();
            // A null ip removes the key, so that output would fail fromJsonString and come back as
            // null.
            jsonObject.put("ip", host.getIp());
            jsonObject.put("connected", host.connected);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.w(TAG, "toJsonObject: " + e.getMessage(), e);
        }
        return null;

    }


}
