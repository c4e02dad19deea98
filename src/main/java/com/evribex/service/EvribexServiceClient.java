/*
 * Binds to the haptic player service in another app and forwards haptic playback, device pairing
 * and scanning, and streaming-host requests to the remote IEvribexService interface. The
 * constructor stores its one callback and starts binding at once. onServiceConnected and
 * onServiceDisconnected set and clear the shared hapticsService field, and every forwarding method
 * checks that field before calling. Device and host lists come back from the service as JSON
 * strings, which are parsed into SimpleEvribexDevice and StreamHost objects. Each change in bind
 * state is sent to the callbacks through notifyCallback.
 */
package com.evribex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client-side wrapper around the player app's bound IEvribexService. Every forwarding method
 * returns quietly while no service is connected, with false, an empty list or the status array.
 * Exceptions from the remote call are logged, not rethrown. Callbacks get state 0 when connected,
 * 1 when binding has started, 2 when disconnected and 3 when binding was refused.
 */
public class EvribexServiceClient implements ServiceConnection {

    /**
     * Intent extra key under which bindService sends this app's ID to the player app.
     */
    public final static String KEY_EXTRA_APP_ID = "appId";
    public final static String TAG = LogUtils.makeLogTag(EvribexServiceClient.class);
    private Context context;
    /**
     * Bind-state listeners. The constructor adds its callback before it calls bindService, so the
     * callback also receives the state 1 or 3 that the first bind reports.
     */
    private List<Callback> callbacks;
    /**
     * Set to true in onServiceConnected and to false in onServiceDisconnected. The forwarding
     * methods test hapticsService, not this flag.
     */
    private boolean hasHapticService;
    private IEvribexService hapticsService = null;
    /**
     * 20-byte array that getStatus returns when no status can be fetched. The same instance is
     * returned every time, so a caller that writes into it changes what later calls receive.
     */
    byte[] emptyBytes = new byte[20];

    // constructor
    public EvribexServiceClient(Context context, Callback callback) {
        this.context = context;
        // A new list is created on every construction, so each client starts with exactly the one
        // callback it was given.
        this.callbacks = new ArrayList<>();
        this.callbacks.add(callback);
        // Binding starts inside the constructor, so onBindChange can run before the constructor
        // returns, while the caller still holds no reference to this client.
        this.bindService();
    }


    // bind service connection to player app
    public boolean bindService() {
        try {
            Intent serviceIntent = getServiceIntent();
            // Pass app ID to player app
            serviceIntent.putExtra(KEY_EXTRA_APP_ID, AppUtils.getAppId(context));
            // BIND_AUTO_CREATE lets the system start the service when it is not running. A true
            // result only means the bind request was accepted; the binder arrives later in
            // onServiceConnected, which reports state 0.
            boolean bindService = context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService: " + bindService);
            if (!bindService) {
                notifyCallback(3);
            } else {
                notifyCallback(1);
            }
            return bindService;
        } catch (Exception e) {
            Log.w(TAG, "bindService: " + e.getMessage(), e);
            return false;
        }
    }

    // stop binding service
    public void stopBinding() {
        // context is set only in the constructor, so this guard applies only when the client was
        // built with a null context.
        if(context == null) {
            return;
        }
        Log.d(TAG, "stopBinding ");
        try {
            // The service is stopped before it is unbound. If the client is not currently bound,
            // unbindService throws, and that exception is caught below, for example when
            // stopBinding runs a second time.
            context.stopService(getServiceIntent());
            context.unbindService(this);
        } catch (Exception e) {
            Log.e(TAG, "stopBinding: " + e.getMessage(), e);
        }
    }

    // check if the player service is available
    public boolean hasService() {
        return hasHapticService;
    }

    // get player service instance
    public IEvribexService getService() {
        return hapticsService;
    }

    // intent to communicate with player app
    private Intent getServiceIntent() {
        // Setting the package makes the intent explicit, which the platform requires before it
        // will bind to a service.
        return new Intent("com.evribex.player.EvribexHapticService")
                .setPackage("com.evribex.player");
    }



    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected " + name);
        // asInterface wraps the binder in a proxy, or returns the local object when the service is
        // in the same process.
        hapticsService = IEvribexService.Stub.asInterface(service);
        hasHapticService = true;
        // The fields are set before callbacks are notified, so a callback that receives state 0
        // can already use getService and the forwarding methods.
        notifyCallback(0);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected " + name);
        // Unbinding here means the system will not reconnect on its own when the player restarts.
        // Only a new bindService call brings the connection back.
        stopBinding();
        hasHapticService = false;
        // Both fields are cleared before state 2 is sent, so callbacks already see hasService as
        // false.
        hapticsService = null;
        notifyCallback(2);
    }


    public void hapticEnable() {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.hapticEnable();
        } catch (Exception e) {
            Log.i(TAG, "hapticEnable: " + e.getMessage(), e);
        }
    }

    public void hapticDisable() {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.hapticDisable();
        } catch (Exception e) {
            Log.i(TAG, "hapticDisable: " + e.getMessage(), e);
        }
    }

    public void destroy() {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.destroy();
        } catch (Exception e) {
            Log.i(TAG, "destroy: " + e.getMessage(), e);
        }
    }


    public void registerHapticEvent(String appId, String key, String project) {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.registerHapticEvent(appId, key, project);
        } catch (Exception e) {
            Log.i(TAG, "registerHapticEvent: " + e.getMessage(), e);
        }
    }

    public void registerReflectHapticEvent(String appId, String key, String project) {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.registerReflectHapticEvent(appId, key, project);
        } catch (Exception e) {
            Log.i(TAG, "registerReflectHapticEvent: " + e.getMessage(), e);
        }
    }

    public void hapticEventRegisteredByTime(String appId, String key, int startTime) {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.hapticEventRegisteredByTime(appId, key, startTime);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventRegisteredByTime: " + e.getMessage(), e);
        }
    }

    public void hapticEventDot(String appId, String key, String position, byte[] pattern, int durationMillis) {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.hapticEventDot(appId, key, position, pattern, durationMillis);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventDot: " + e.getMessage(), e);
        }
    }

    /**
     * pointCount and the x, y and intensity arrays are passed through unchecked. Keeping their
     * lengths consistent is the caller's job.
     */
    public void hapticEventPath(String appId, String key, String position, int pointCount, float[] x, float[] y, int[] intensity, int durationMillis) {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.hapticEventPath(appId, key, position, pointCount, x, y, intensity, durationMillis);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventDot: " + e.getMessage(), e);
        }
    }

    public void hapticEventRegistered(String appId, String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY) {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.hapticEventRegistered(appId, key, altKey, intensity, duration, offsetAngleX, offsetY);
        } catch (Exception e) {
            Log.i(TAG, "hapticEventRegistered: " + e.getMessage(), e);
        }
    }



    public void hapticStopAllEvent() {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.hapticStopAllEvent();
        } catch (Exception e) {
            Log.i(TAG, "hapticStopAllEvent: " + e.getMessage());
        }
    }

    public void hapticStopEvent(String appId, String key) {
        if(this.hapticsService == null) {
            return;
        }

        try {
            this.hapticsService.hapticStopEvent(appId, key);
        } catch (Exception e) {
            Log.i(TAG, "hapticStopEvent: " + e.getMessage(), e);
        }
    }


    /**
     * A false result covers three cases: not registered, no service, and a failed call. Callers
     * cannot tell these apart.
     */
    public boolean isRegistered(String appId, String key) {
        if(this.hapticsService == null) {
            return false;
        }

        try {
            return this.hapticsService.isRegistered(appId, key);
        } catch (Exception e) {
            Log.i(TAG, "isRegistered: " + e.getMessage(), e);
        }
        return false;
    }

    public boolean isPlaying(String appId, String key) {
        if(this.hapticsService == null) {
            return false;
        }

        try {
            return this.hapticsService.isPlaying(appId, key);
        } catch (Exception e) {
            Log.i(TAG, "isPlaying: " + e.getMessage(), e);
        }
        return false;
    }

    public boolean isAnythingPlaying() {
        if(this.hapticsService == null) {
            return false;
        }

        try {
            return this.hapticsService.isAnythingPlaying();
        } catch (Exception e) {
            Log.i(TAG, "isPlaying: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns whatever array the remote call returns. The shared emptyBytes is returned only when
     * there is no service or the call throws.
     */
    public byte[] getStatus(String position) {
        if(this.hapticsService == null) {
            return emptyBytes;
        }

        try {
            return this.hapticsService.getStatus(position);
        } catch (Exception e) {
            Log.i(TAG, "getStatus: " + e.getMessage(), e);
        }
        return emptyBytes;
    }



    public void togglePosition(String position) {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "togglePosition: " + position);

        try {
            this.hapticsService.togglePosition(position);
        } catch (Exception e) {
            Log.i(TAG, "togglePosition: " + e.getMessage(), e);
        }
    }

    public void ping(String address) {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "ping: " + address);

        try {
            this.hapticsService.ping(address);
        } catch (Exception e) {
            Log.i(TAG, "ping: " + e.getMessage(), e);
        }
    }

    public void pair(String address) {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "pair: " + address);

        try {
            this.hapticsService.pair(address);
        } catch (Exception e) {
            Log.i(TAG, "pair: " + e.getMessage(), e);
        }
    }

    public void unpair(String address) {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "unpair: " + address);

        try {
            this.hapticsService.unpair(address);
        } catch (Exception e) {
            Log.i(TAG, "unpair: " + e.getMessage(), e);
        }
    }


    public void toggleScan() {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "toggleScan: ");

        try {
            this.hapticsService.toggleScan();
        } catch (Exception e) {
            Log.i(TAG, "toggleScan: " + e.getMessage(), e);
        }
    }

    public boolean isScanning() {
        if(this.hapticsService == null) {
            return false;
        }

        try {
            return this.hapticsService.isScanning();
        } catch (Exception e) {
            Log.i(TAG, "isScanning: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Each device arrives as a JSON string. fromJsonString returns null for malformed input, so
     * the list can contain null entries. If anything throws partway through, the partial list is
     * dropped and an immutable empty list is returned.
     */
    public List<SimpleEvribexDevice> getDeviceList() {
        if(this.hapticsService == null) {
            return Collections.emptyList();
        }

        Log.d(TAG, "getDeviceList: ");

        try {
            List<SimpleEvribexDevice> deviceList = new ArrayList<>();
            List<String> devices = this.hapticsService.getDeviceList();

            for(String deviceString: devices) {
                Log.i(TAG, "getDeviceList: " + deviceString);
                deviceList.add(SimpleEvribexDevice.fromJsonString(deviceString));
            }
            return deviceList;
        } catch (Exception e) {
            Log.i(TAG, "getDeviceList: " + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public void refreshPairing() {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "refreshPairing: ");

        try {
            this.hapticsService.refreshPairing();
        } catch (Exception e) {
            Log.i(TAG, "refreshPairing: " + e.getMessage(), e);
        }
    }




    public void toggleStreamingEnable() {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "toggleStreamingEnable: ");

        try {
            this.hapticsService.toggleStreamingEnable();
        } catch (Exception e) {
            Log.i(TAG, "toggleStreamingEnable: " + e.getMessage(), e);
        }
    }

    public boolean isStreamingEnable() {
        if(this.hapticsService == null) {
            return false;
        }

        try {
            return this.hapticsService.isStreamingEnable();
        } catch (Exception e) {
            Log.i(TAG, "isStreamingEnable: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Built the same way as getDeviceList: an entry StreamHost could not parse becomes null, and
     * any exception yields an immutable empty list.
     */
    public List<StreamHost> getStreamingHosts() {
        if(this.hapticsService == null) {
            return Collections.emptyList();
        }

        Log.d(TAG, "getStreamingHosts: ");

        try {
            List<StreamHost> hostList = new ArrayList<>();
            List<String> hosts = this.hapticsService.getStreamingHosts();

            for(String hostString: hosts) {
                hostList.add(StreamHost.fromJsonString(hostString));
            }
            return hostList;
        } catch (Exception e) {
            Log.i(TAG, "getStreamingHosts: " + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public void searchHosts() {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "searchHosts: ");

        try {
            this.hapticsService.searchHosts();
        } catch (Exception e) {
            Log.i(TAG, "searchHosts: " + e.getMessage(), e);
        }
    }


    /**
     * Runs on the thread of whoever triggered the change: the bindService caller for states 1 and
     * 3, and the main thread, which delivers ServiceConnection callbacks, for states 0 and 2.
     */
    private void notifyCallback(int state) {

        for(Callback callback: this.callbacks) {
            callback.onBindChange(state, StateConstants.stateToDesc(state));
        }

    }


    public void enableDevice(String deviceAddress, boolean enable) {
        if(this.hapticsService == null) {
            return;
        }

        Log.d(TAG, "enableDevice: " + deviceAddress +  ", enable: " + enable);

        try {
            this.hapticsService.enableDevice(deviceAddress, enable);
        } catch (Exception e) {
            Log.i(TAG, "enableDevice: " + e.getMessage(), e);
        }
    }


    /**
     * stateDescription is the text that StateConstants.stateToDesc gives for stateCode.
     */
    public interface Callback {
        void onBindChange(int stateCode, String stateDescription);
    }


}
