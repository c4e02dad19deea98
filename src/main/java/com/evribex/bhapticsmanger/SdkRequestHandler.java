/*
 * Answers the haptic SDK's calls: registering projects, submitting dot, path and registered
 * events, stopping them, status queries, and device, pairing and streaming control. The
 * constructor stores the package name as appId and binds an EvribexServiceClient, and until the
 * bind callback fires each public method forwards to that client, passing appId wherever the
 * client method takes one. The bind callback is the only place that switches backends: state 3
 * runs initializeLegacyMode, and from then on the same methods call the local player, manager and
 * streamer. In that mode most playback and query calls first check isAnyDeviceConnected and return
 * early, false or an empty status when nothing is connected.
 */
package com.evribex.bhapticsmanger;

import android.content.Context;
import android.util.Log;

import com.evribex.bhapticsmanger.utils.AppUtils;
import com.evribex.bhapticsmanger.utils.DefaultHttpClient;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.ConnectionStatus;
import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes each SDK call to the bound service client, or to the in-process EvribexModule objects
 * once legacyMode is set. Until then player, evribexManager and hapticStreamer are null, so every
 * method checks legacyMode before using them.
 */
public class SdkRequestHandler {
    private EvribexManager evribexManager;
    private HapticPlayer player;
    private HapticStreamer hapticStreamer;
    private String appId = "";
    private boolean legacyMode = false;
    public static final String TAG = LogUtils.makeLogTag(SdkRequestHandler.class);
    /**
     * The five positions whose current status is pushed to the streamer on every change response
     * in legacy mode.
     */
    private PositionType[] TYPES = {
            PositionType.ForearmL,
            PositionType.ForearmR,
            PositionType.Head,
            PositionType.VestFront,
            PositionType.VestBack,
    };

    private EvribexServiceClient evribexServiceClient;
    /**
     * Twenty zero bytes, the same size as the motor array built in submitDot, returned by
     * getPositionStatus in legacy mode when no device is connected.
     */
    byte[] EmptyByte = new byte[20];

    /**
     * appId is read before the client is created, so it is already set when the bind callback runs
     * initializeLegacyMode, which copies it into DefaultHttpClient.APP_ID.
     */
    public SdkRequestHandler(Context context) {
        Log.i(TAG, "SdkRequestHandler: ");
        appId = AppUtils.getAppId(context);
        evribexServiceClient = new EvribexServiceClient(context,
                new EvribexServiceClient.Callback() {
                    @Override
                    public void onBindChange(int stateCode, String stateDescription) {
                        Log.i(TAG, "onBindChange: " + stateCode + ", " + stateDescription);

                        // state 3: the haptic service is unavailable, fall back to the built-in player
                        if(stateCode == 3) {
                            initializeLegacyMode(context);
                            legacyMode = true;
                        }
                    }
                }
        );
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    /**
     * appId is assigned to DefaultHttpClient.APP_ID before EvribexModule.initialize, so the real
     * id, not the "appId" default, is in place for anything started during initialization.
     */
    private void initializeLegacyMode(Context context) {
        Log.w(TAG, "SdkRequestHandler: working as legacy mode.");
        this.legacyMode = true;

        DefaultHttpClient.APP_ID = appId;
        EvribexModule.initialize(context);
        evribexManager = EvribexModule.getEvribexManager();
        player = EvribexModule.getHapticPlayer();
        hapticStreamer = EvribexModule.getHapticStreamer();

        // Candidate IPs are refreshed only when auto-start is already on; toggleStreamingEnable
        // refreshes them again after each change.
        if (hapticStreamer.getAutoStart()) {
            hapticStreamer.refreshCandidateIps();
        }

        evribexManager.addEvribexManageCallback(new EvribexManagerCallback() {
            @Override
            public void onConnect(String msg) {
            }

            @Override
            public void onDisconnect(String msg) {
            }

            @Override
            public void onDeviceUpdate(List<EvribexDevice> list) {

            }

            @Override
            public void onChangeResponse() {
                // While streaming is possible, each change response sends all five positions in
                // TYPES, reading each position's status from the module's player.
                if (hapticStreamer.canStream()) {
                    for (PositionType type : TYPES) {
                        byte[] status = EvribexModule.getHapticPlayer().getPositionStatus(type);
                        hapticStreamer.stream(type, status);
                    }
                }
            }
        });
    }

    /**
     * Registration in legacy mode does not check for a connected device, so projects can be
     * registered before any device connects.
     */
    public void register(String key, String project) {
        if (legacyMode) {
            player.registerProject(key, project);
        } else {
            evribexServiceClient.registerHapticEvent(appId, key, project);
        }
    }

    public void registerReflected(String key, String project) {
        if (legacyMode) {
            player.registerProjectReflected(key, project);
        } else {
            evribexServiceClient.registerReflectHapticEvent(appId, key, project);
        }
    }

    /**
     * In legacy mode nothing is sent when no device is connected.
     */
    public void submitDot(String requestId, String position, int[] index, int[] intensity, int duration) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            player.submitDot(requestId, position, index, intensity, duration);
        } else {

            // The service takes a dense 20-motor array, so the sparse index/intensity pairs are
            // expanded. For index {0, 5} and intensity {100, 40}, motors[0] is 100, motors[5] is
            // 40 and the other 18 stay 0. Each index must be 0 to 19, intensity must be at least
            // as long as index, a repeated index keeps its last intensity, and the byte cast keeps
            // only the low 8 bits, so 200 becomes -56.
            byte[] motors = new byte[20];

            for(int i =0; i <index.length; i++) {
                motors[index[i]] = (byte)intensity[i];
            }

            evribexServiceClient.hapticEventDot(appId, requestId, position, motors, duration);
        }
    }

    public void submitPath(String requestId, String position, float[] x, float[] y, int[] intensity, int duration) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            player.submitPath(requestId, position, x, y, intensity, duration);
        } else {
            // x.length is passed as the point count, so x and y are expected to be the same
            // length.
            evribexServiceClient.hapticEventPath(appId, requestId, position, x.length, x, y, intensity, duration);
        }
    }

    /**
     * Both backends get the four option values unchanged.
     */
    public void submitRegistered(String requestId, String altKey, float intensityOption, float durationOption, float offsetAngleOption, float offsetYOption) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }

            player.submitRegistered(requestId, altKey, intensityOption, durationOption, offsetAngleOption, offsetYOption);
        } else {
            evribexServiceClient.hapticEventRegistered(appId, requestId, altKey, intensityOption, durationOption, offsetAngleOption, offsetYOption);
        }
    }

    /**
     * This call carries no requestId, on either backend.
     */
    public void submitRegisteredWithTime(String altKey, int startTime) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            player.submitRegisteredWithTime(altKey, startTime);
        } else {
            evribexServiceClient.hapticEventRegisteredByTime(appId, altKey, startTime);
        }
    }

    public void turnOff(String requestId) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            player.turnOff(requestId);
        } else {
            evribexServiceClient.hapticStopEvent(appId, requestId);
        }
    }

    public void turnOffAll() {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return;
            }
            player.turnOffAll();
        } else {
            // Unlike the single-event stop, the stop-all call does not pass appId to the service.
            evribexServiceClient.hapticStopAllEvent();
        }
    }

    /**
     * In legacy mode the position string must exactly match a PositionType constant name, or
     * valueOf throws IllegalArgumentException. The service path passes the string through
     * unchanged.
     */
    public byte[] getPositionStatus(String position) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return EmptyByte;
            }
            return player.getPositionStatus(PositionType.valueOf(position));
        } else {
            return evribexServiceClient.getStatus(position);
        }


    }

    /**
     * No connection check here in legacy mode, so registration can be queried with no device
     * attached.
     */
    public boolean isRegistered(String projectKey) {
        if (legacyMode) {
            return player.isRegistered(projectKey);
        } else {
            return  evribexServiceClient.isRegistered(appId, projectKey);
        }
    }

    public boolean isPlaying(String requestId) {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return false;
            }
            return player.isPlaying(requestId);
        } else {
            return evribexServiceClient.isPlaying(appId, requestId);
        }
    }

    public boolean isAnythingPlaying() {
        if (legacyMode) {
            if (!evribexManager.isAnyDeviceConnected()) {
                return false;
            }
            return player.isAnythingPlaying();
        } else {
            return evribexServiceClient.isAnythingPlaying();
        }
    }

    /**
     * The service client is nulled after unbinding, so quit must be the last call; any later call
     * that goes to the service fails.
     */
    public void quit() {
        if (legacyMode) {
            EvribexModule.dispose();
        } else {
            evribexServiceClient.stopBinding();
            evribexServiceClient = null;
        }
    }

    public void togglePosition(String position) {
        if (legacyMode) {
            Log.e(TAG, "togglePosition:[legacyMode]");
            this.evribexManager.togglePosition(position);
        } else {
            this.evribexServiceClient.togglePosition(position);
        }
    }

    /**
     * Does nothing on either backend.
     */
    public void updateAppName(String name) {
    }

    public void ping(String address) {
        if (legacyMode) {
            this.evribexManager.ping(address);
        } else {
            this.evribexServiceClient.ping(address);
        }

    }

    /**
     * In legacy mode each EvribexDevice is converted to the service's SimpleEvribexDevice shape.
     * The position goes through its toString and stringToPosition, and the connected flag is true
     * only for ConnectionStatus.Connected.
     */
    public List<SimpleEvribexDevice> getDeviceList() {
        if (legacyMode) {
            List<SimpleEvribexDevice> result = new ArrayList<>();
            for(EvribexDevice device : this.evribexManager.getDeviceList()) {
                SimpleEvribexDevice simpleEvribexDevice = new SimpleEvribexDevice(
                        device.getDeviceName(),
                        device.getAddress(),
                        SimpleEvribexDevice.stringToPosition(device.getPosition().toString()),
                        device.isPaired(),
                        device.getConnectionStatus() == ConnectionStatus.Connected,
                        device.isEnable(),
                        device.getBattery(),
                        device.isAudioJackIn()
                        );
                result.add(simpleEvribexDevice);
            }
            return result;
        } else {
            return this.evribexServiceClient.getDeviceList();
        }
    }

    public List<StreamHost> getStreamingHosts() {
        if (legacyMode) {
            // A new list is built from the streamer's hosts, so a caller changing it does not
            // change the streamer's collection.
            return new ArrayList<>(this.hapticStreamer.getHosts());
        } else {
            return this.evribexServiceClient.getStreamingHosts();
        }

    }

    public boolean isStreamingEnable() {
        if (legacyMode) {
            return this.hapticStreamer.getAutoStart();
        } else {
            return this.evribexServiceClient.isStreamingEnable();
        }
    }

    public void toggleStreamingEnable() {
        if (legacyMode) {
            // Auto-start is flipped first, then candidate IPs are refreshed, whichever value it
            // now has.
            this.hapticStreamer.setAutoStart(!this.hapticStreamer.getAutoStart());
            this.hapticStreamer.refreshCandidateIps();
        } else {
            this.evribexServiceClient.toggleStreamingEnable();

        }
    }

    public void refreshPairing() {
        if (legacyMode) {
            evribexManager.refreshPairingInfo();
        } else {
            evribexServiceClient.refreshPairing();
        }
    }

    public void enableDevice(String address, boolean enabled) {
        Log.i(TAG, "enableDevice: " + address + ", " + enabled);
        if (legacyMode) {
            evribexManager.enable(address, enabled);
        } else {
            evribexServiceClient.enableDevice(address, enabled);
        }
    }
}
