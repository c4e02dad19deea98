/*
 * Finds haptic players on the local subnet by probing TCP port 15881, and streams dot frames to
 * them over WebSockets. refreshCandidateIps fills the hosts map from background probes and, when
 * auto-start is on, calls connect for each host it finds. connect stores an open socket in
 * connectionList, and the socket listener keeps each StreamHost's connected flag and the callback
 * in step. stream builds one JSON submit message and sends it to every stored socket. The
 * auto-start flag is read from and saved to ConfigStore, and dispose closes all sockets and stops
 * the probe pool.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.NetworkUtils;
import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.StreamHost;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultHapticStreamer implements HapticStreamer {

    public static final String TAG = LogUtils.makeLogTag(DefaultHapticStreamer.class);

    private static JSONArray EMPTY_JSON_ARRAY = new JSONArray();

    private WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
    /**
     * Runs the subnet probes, ten at a time. A probe that finds a host while auto-start is on also
     * runs the blocking connect on this pool's thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);

    private HapticStreamerCallback callback = null;
    /**
     * Known hosts keyed by IP string, filled by probes; includes hosts that are found but not
     * connected.
     */
    private Map<String, StreamHost> hosts = new ConcurrentHashMap<>();
    /**
     * Open sockets keyed by host. An entry is added only after a successful handshake and removed
     * on disconnect, so its size drives canStream.
     */
    private Map<String, WebSocket> connectionList = new ConcurrentHashMap<>();

    private ConfigStore configStore;
    private boolean isAutoStart;

    public DefaultHapticStreamer(Context context) {
        configStore = new ConfigStore(context, "config.json");
        isAutoStart = configStore.getBoolean("isAutoStart", false);
    }

    @Override
    public void setCallback(HapticStreamerCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean connect(final String host) {

        // Refuses a second socket for a host that already has one stored; a handshake still in
        // progress is not yet stored.
        if (connectionList.get(host) != null) {
            Log.w(TAG, "connect: failed. " + host + " has connection already.");
            return false;
        }


        try {
            Log.d(TAG, "connect to: " + host);
            WebSocket sock = factory.createSocket("ws://" + host + ":15881/v2/feedbacks?app_id=com.evribex.android-streamer&app_name=android-streaming");

            sock.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);

                    Log.d(TAG, "onConnected: " + host);

                    // The host is absent from hosts when connect was called for an address no
                    // probe found; then only the callback runs.
                    StreamHost streamHost = hosts.get(host);
                    if (streamHost != null) {
                        streamHost.setConnected(true);
                    }

                    if (callback != null) {
                        callback.onConnect(host);
                    }
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    // Removing here covers closes started by the server or the network, as well as
                    // those from disconnect and dispose.
                    connectionList.remove(host);

                    StreamHost streamHost = hosts.get(host);
                    if (streamHost != null) {
                        streamHost.setConnected(false);
                    }

                    Log.d(TAG, "onDisconnected: " + host);
                    if (callback != null) {
                        callback.onDisconnect(host);
                    }
                }
            });



            // future.get() blocks the caller until the handshake ends. On failure it throws,
            // nothing is stored, and false is returned. The executor's thread ends after the
            // handshake.
            ExecutorService connector = Executors.newSingleThreadExecutor();
            Future<WebSocket> future = sock.connect(connector);
            connector.shutdown();

            connectionList.put(host, future.get());
            return true;
        }  catch (Exception e) {
            Log.e(TAG, "connect: " + e.getMessage(), e);
        }
        return false;
    }

    @Override
    public boolean disconnect(String host) {
        if (connectionList.containsKey(host)) {
            // Removed before closing, so even if disconnect throws, the host no longer counts for
            // canStream or for the duplicate check in connect.
            WebSocket sock = connectionList.remove(host);
            try {
                sock.disconnect();
                return true;
            } catch (Exception e) {
                Log.w(TAG, "disconnect: " + e.getMessage(), e);
            }
        }
        return false;
    }

    @Override
    public void stream(PositionType type, List<DotPoint> points) {

        if (!canStream()) {
            // ignore
            Log.v(TAG, "stream: ignore no connected evriBex Player." + type);
            return;
        }

        try {
            // Builds
            // {"submit":[{"key":type,"type":"frame","frame":{"durationMillis":100,"position":type,"pathPoints":[],"dotPoints":[{"index":i,"intensity":v},...]}}],"register":[]},
            // one message per call with a fixed 100 ms duration.
            JSONObject obj = new JSONObject();
            obj.put("key", type.toString());
            obj.put("type", "frame");

            JSONObject frame = new JSONObject();

            frame.put("durationMillis", 100);
            frame.put("position", type.toString());
            frame.put("pathPoints", EMPTY_JSON_ARRAY);

            JSONArray dotList = new JSONArray();
            for (DotPoint point : points) {
                JSONObject dot = new JSONObject();
                dot.put("index", point.getIndex());
                dot.put("intensity", point.getIntensity());

                dotList.put(dot);
            }

            frame.put("dotPoints", dotList);

            obj.put("frame", frame);

            JSONArray feedback = new JSONArray(Arrays.asList(obj));

            JSONObject register = new JSONObject();

            register.put("submit", feedback);
            register.put("register", EMPTY_JSON_ARRAY);

            String strMessage = register.toString();

            // A send failure on one socket is logged and the loop goes on to the rest.
            for (WebSocket sock : connectionList.values()) {
                try {
                    sock.sendText(strMessage);
                } catch (Exception e) {
                    Log.w(TAG, "stream: failed to send " + e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "stream: error, " + e.getMessage(), e);
        }
    }

    @Override
    public void stream(PositionType type, byte[] values) {

        if (!canStream()) {
            // ignore
            Log.v(TAG, "stream: ignore no connected evriBex Player." + type);
            return;
        }

        List<DotPoint> points = new ArrayList<>();
        Log.v(TAG, "stream: " + type);
        // The array index becomes the dot index and zero entries are left out; bytes are signed,
        // so only values 1 to 127 count. For {0, 50, 0, 100} the points are (1, 50) and (3, 100).
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                points.add(new DotPoint(i, values[i]));
            }
        }
        stream(type, points);
    }

    @Override
    public void setAutoStart(boolean isAutoStart) {
        this.isAutoStart = isAutoStart;
        configStore.setBoolean("isAutoStart", isAutoStart);

        // Turning auto-start off closes every known host's socket, and hosts without one just
        // return false from disconnect. Turning it on connects nothing until the next
        // refreshCandidateIps.
        if (! this.isAutoStart) {
            for (StreamHost host : hosts.values()) {
                disconnect(host.getIp());
            }
        }
    }

    @Override
    public boolean getAutoStart() {
        return isAutoStart;
    }

    @Override
    public void dispose() {

        // After the pool is shut down below, later refreshCandidateIps submissions are rejected,
        // and each rejection is logged for its host.
        for (WebSocket websocket : connectionList.values()) {
            Log.d(TAG, "dispose() ");
            try {
                websocket.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "dispose: ", e);
            }
        }

        connectionList.clear();
        executor.shutdown();

    }

    @Override
    public void refreshCandidateIps() {
        // The system property overrides the detected subnet. The value is used as a prefix and the
        // loop appends 1 to 254, so it must end with the separator before the last octet.
        String subnet = System.getProperty("evribex.subnet") != null ? System.getProperty("evribex.subnet") : NetworkUtils.getMySubnet();

        List<String> disconnectedHosts = new ArrayList<>();
        // Drops hosts that are not connected so this scan can find them again and fire onDiscover
        // again. Connected hosts stay, and the probes skip them.
        for (StreamHost host : hosts.values()) {
            if (!host.isConnected()) {
                disconnectedHosts.add(host.getIp());
            }
        }

        for (String host : disconnectedHosts) {
            hosts.remove(host);
        }

        if (subnet == null) {
            return;
        }

        // Submits 254 probe tasks and returns without waiting; discoveries are reported later
        // through the callback from pool threads.
        for (int i = 1; i < 255; i++) {
            final String host = subnet + i;
            try {
                Callable<String> newTask = new Callable<String>() {
                    public String call() throws Exception {
                        Log.v(TAG, "refreshCandidateIps() checking : " + host);

                        // Known hosts are skipped before the network probe. The second check below
                        // avoids replacing a StreamHost that another scan added in the meantime.
                        if (hosts.containsKey(host)) {
                            return null;
                        }

                        boolean result = NetworkUtils.isReachableByTcp(host, 15881);
                        if (result) {

                            if (!hosts.containsKey(host)) {
                                hosts.put(host, new StreamHost(host));
                            }

                            if (callback != null) {
                                callback.onDiscover(host);
                            }

                            Log.i(TAG, "refreshCandidateIps() found : " + host);

                            // connect blocks this pool thread until the handshake ends or fails,
                            // with the factory's 5000 ms connection timeout.
                            if (isAutoStart) {
                                Log.i(TAG, "try connect(): " + host);
                                connect(host);
                            }

                        }
                        return null;
                    }
                };
                executor.submit(newTask);
            } catch (Exception e) {
                Log.i(TAG, "checkHosts: ", e);
            }
        }
    }

    @Override
    public boolean canStream() {
        return connectionList.size() > 0;
    }

    @Override
    public Collection<StreamHost> getHosts() {
        // Returns the live values view of the map, so it reflects later probes and removals.
        return hosts.values();
    }
}
