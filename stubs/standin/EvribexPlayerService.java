/*
 * Stand-in for the evribex player app's bound service (another program): its binder extends
 * IEvribexService.Stub and works from what it is told: registered keys per app, requests playing
 * until their duration ends, the last pattern per position, device and streaming state.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.evribex.service.IEvribexService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EvribexPlayerService extends IEvribexService.Stub {
    public static final String ACTION = "com.evribex.player.EvribexHapticService";
    public static final String PACKAGE = "com.evribex.player";

    /** Every call received, by method name, in order. */
    public final List<String> calls = new ArrayList<>();
    private final Map<String, Set<String>> registered = new HashMap<>();
    private final Map<String, String> projects = new HashMap<>();
    private final Map<String, Long> playingUntil = new HashMap<>();
    private final Map<String, byte[]> patterns = new HashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final List<String> unreadable = new ArrayList<>();
    private final List<String> hosts = new ArrayList<>();
    private boolean enabled = true;
    private boolean streaming = false;
    private boolean scanning = false;

    /** Points the app's bind of the player's service at this binder; unbinding works as on Android. */
    public static EvribexPlayerService install(Application app) {
        EvribexPlayerService service = new EvribexPlayerService();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent intent = new Intent(ACTION).setPackage(PACKAGE).putExtra("appId", app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PACKAGE, ACTION), service);
        return service;
    }

    /** The player app is absent: its bind is refused. */
    public static void refuse(Application app) {
        shadowOf(app).declareActionUnbindable(ACTION);
    }

    /** A device the player app was paired with, as its JSON entry; text that isn't JSON is served as it is. */
    public synchronized void addDevice(String json) {
        try {
            JSONObject device = new JSONObject(json);
            devices.put(device.getString("address"), device);
        } catch (Exception e) {
            unreadable.add(json);
        }
    }

    /** An entry of the player app's streaming host list, as its JSON text. */
    public void addHost(String json) {
        hosts.add(json);
    }

    private synchronized void call(String name) {
        calls.add(name);
    }

    private void play(String appId, String key, long millis) {
        playingUntil.put(appId + "/" + key, System.currentTimeMillis() + millis);
    }

    private long projectLength(String key, float duration, int startTime) {
        long length = 0;
        try {
            JSONArray frames = new JSONObject(projects.get(key)).getJSONArray("frames");
            for (int i = 0; i < frames.length(); i++) {
                JSONObject frame = frames.getJSONObject(i);
                length = Math.max(length, frame.optInt("startTime") + frame.getInt("durationMillis"));
            }
        } catch (Exception e) {
            return 0;
        }
        return Math.max(0, (long) (length * duration) - startTime);
    }

    @Override public synchronized void hapticEnable() { call("hapticEnable"); enabled = true; }
    @Override public synchronized void hapticDisable() { call("hapticDisable"); enabled = false; }
    @Override public synchronized void destroy() { call("destroy"); playingUntil.clear(); }

    @Override public synchronized void registerHapticEvent(String appId, String key, String project) {
        call("registerHapticEvent");
        registered.computeIfAbsent(appId, a -> new HashSet<>()).add(key);
        projects.put(key, project);
    }

    @Override public synchronized void registerReflectHapticEvent(String appId, String key, String project) {
        call("registerReflectHapticEvent");
        registered.computeIfAbsent(appId, a -> new HashSet<>()).add(key);
        projects.put(key, project);
    }

    @Override public synchronized void hapticEventRegisteredByTime(String appId, String key, int startTime) {
        call("hapticEventRegisteredByTime");
        play(appId, key, projectLength(key, 1, startTime));
    }

    @Override public synchronized void hapticEventDot(String appId, String key, String position, byte[] pattern, int durationMillis) {
        call("hapticEventDot");
        patterns.put(position, pattern.clone());
        play(appId, key, durationMillis);
    }

    @Override public synchronized void hapticEventPath(String appId, String key, String position, int pointCount, float[] x, float[] y, int[] intensity, int durationMillis) {
        call("hapticEventPath");
        play(appId, key, pointCount > 0 ? durationMillis : 0);
    }

    @Override public synchronized void hapticEventRegistered(String appId, String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {
        call("hapticEventRegistered");
        play(appId, key, projectLength(altKey, duration, 0));
    }

    @Override public synchronized void hapticStopAllEvent() { call("hapticStopAllEvent"); playingUntil.clear(); }
    @Override public synchronized void hapticStopEvent(String appId, String key) { call("hapticStopEvent"); playingUntil.remove(appId + "/" + key); }

    @Override public synchronized boolean isRegistered(String appId, String key) {
        call("isRegistered");
        return registered.containsKey(appId) && registered.get(appId).contains(key);
    }

    @Override public synchronized boolean isPlaying(String appId, String key) {
        call("isPlaying");
        Long until = playingUntil.get(appId + "/" + key);
        return enabled && until != null && until > System.currentTimeMillis();
    }

    @Override public synchronized boolean isAnythingPlaying() {
        call("isAnythingPlaying");
        for (long until : playingUntil.values()) if (enabled && until > System.currentTimeMillis()) return true;
        return false;
    }

    @Override public synchronized byte[] getStatus(String position) {
        call("getStatus");
        return patterns.containsKey(position) ? patterns.get(position) : new byte[20];
    }

    @Override public synchronized void togglePosition(String address) {
        call("togglePosition");
        JSONObject device = devices.get(address);
        if (device == null) return;
        int position = device.optInt("position");
        try {
            device.put("position", position == 0 || position == 3 || position > 9 ? position : position < 3 ? 3 - position : position % 2 == 0 ? position + 1 : position - 1);
        } catch (Exception ignored) {
        }
    }

    @Override public synchronized void ping(String address) { call("ping"); }

    @Override public synchronized void pair(String address) { call("pair"); setFlag(address, "paired", true); }
    @Override public synchronized void unpair(String address) { call("unpair"); setFlag(address, "paired", false); }
    @Override public synchronized void enableDevice(String address, boolean enable) { call("enableDevice"); setFlag(address, "enable", enable); }

    private void setFlag(String address, String flag, boolean value) {
        try {
            if (devices.containsKey(address)) devices.get(address).put(flag, value);
        } catch (Exception ignored) {
        }
    }

    @Override public synchronized void toggleScan() { call("toggleScan"); scanning = !scanning; }
    @Override public synchronized boolean isScanning() { call("isScanning"); return scanning; }

    @Override public synchronized List<String> getDeviceList() {
        call("getDeviceList");
        List<String> list = new ArrayList<>();
        for (JSONObject device : devices.values()) list.add(device.toString());
        list.addAll(unreadable);
        return list;
    }

    @Override public synchronized void refreshPairing() { call("refreshPairing"); }
    @Override public synchronized void toggleStreamingEnable() { call("toggleStreamingEnable"); streaming = !streaming; }
    @Override public synchronized boolean isStreamingEnable() { call("isStreamingEnable"); return streaming; }
    @Override public synchronized List<String> getStreamingHosts() { call("getStreamingHosts"); return new ArrayList<>(hosts); }
    @Override public synchronized void searchHosts() { call("searchHosts"); }
}
