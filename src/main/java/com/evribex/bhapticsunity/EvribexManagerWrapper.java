/*
 * Exposes haptic playback, device and streaming operations as one flat API by forwarding each call
 * to a single SdkRequestHandler built from the given Activity. List results (devices, streaming
 * hosts) are turned into String arrays with one JSON string per element, so the caller receives
 * only strings, numbers and booleans. The Activity is kept only to open the system Bluetooth
 * settings. quit releases the handler and clears the field, so quit must be the last call: any
 * later method except showBluetoothSetting would throw NullPointerException.
 */
package com.evribex.bhapticsunity;

import android.app.Activity;
import android.util.Log;

import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.ble.utils.BluetoothDeviceUtils;
import com.evribex.commons.utils.LogUtils;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;

import java.util.List;

public class EvribexManagerWrapper {

  public static final String TAG = LogUtils.makeLogTag(EvribexManagerWrapper.class);
  private Activity activity;
  private SdkRequestHandler sdkRequestHandler;

  public EvribexManagerWrapper(Activity activity) {
    this.sdkRequestHandler = new SdkRequestHandler(activity);
    this.activity = activity;
  }

  public EvribexManagerWrapper(Activity activity, String token) {
    this.sdkRequestHandler = new SdkRequestHandler(activity);
    this.activity = activity;
  }

  public void register(String key, String project) {
    this.sdkRequestHandler.register(key, project);
  }

  public void registerReflected(String key, String tactFileStr) {
    this.sdkRequestHandler.registerReflected(key, tactFileStr);
  }

  /**
   * Package-private, like submitPath, so only code in this package can submit raw dots and paths;
   * the arrays are passed through unchanged.
   */
  void submitDot(String key, String position, int[] indices, int[] intensity, int durationMillis) {
    this.sdkRequestHandler.submitDot(key, position, indices, intensity, durationMillis);
  }

  void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis) {
    this.sdkRequestHandler.submitPath(key, position, x, y, intensity, durationMillis);
  }

  public void submitRegistered(String key, String dataAltKey, float intensity, float duration,
                               float offsetAngleX, float offsetY) {
    this.sdkRequestHandler.submitRegistered(key, dataAltKey, intensity, duration, offsetAngleX, offsetY);
  }

  public void submitRegisteredWithTime(String key, int startTime) {
    this.sdkRequestHandler.submitRegisteredWithTime(key, startTime);
  }

  public void turnOff(String key) {
    this.sdkRequestHandler.turnOff(key);
  }

  public void turnOffAll() {
    this.sdkRequestHandler.turnOffAll();
  }

  public byte[] getPositionStatus(String position) {
    return sdkRequestHandler.getPositionStatus(position);
  }

  public boolean isRegistered(String key) {
    return this.sdkRequestHandler.isRegistered(key);
  }

  public boolean isPlaying(String key) {
    return this.sdkRequestHandler.isPlaying(key);
  }

  public boolean isAnythingPlaying() {
    return this.sdkRequestHandler.isAnythingPlaying();
  }

  public void quit() {
    this.sdkRequestHandler.quit();
    // Clearing the reference makes the wrapper unusable after quit; a new wrapper has to be
    // created to continue.
    this.sdkRequestHandler = null;
  }

  public void togglePosition(String address) {
    this.sdkRequestHandler.togglePosition(address);
  }

  public void ping(String address) {
    this.sdkRequestHandler.ping(address);
  }

  /**
   * Only devices reporting isConnected are pinged; for example, with three listed devices of which
   * one is connected, exactly one ping is sent.
   */
  public void pingAll() {
    List<SimpleEvribexDevice> devices = sdkRequestHandler.getDeviceList();

    for (SimpleEvribexDevice device : devices) {
      if(device.isConnected()) {
        this.sdkRequestHandler.ping(device.getAddress());
      }
    }
  }

  /**
   * Converts to JSON to pass parameters to unity
   * {@link SimpleEvribexDevice#toJsonString(SimpleEvribexDevice)}
   */
  public String[] getDeviceList() {
    List<SimpleEvribexDevice> devices = this.sdkRequestHandler.getDeviceList();
    // The array is sized from the list, so an empty device list yields an empty array rather than
    // null.
    String[] output = new String[devices.size()];

    for (int i = 0; i < devices.size(); i++) {
      output[i] = SimpleEvribexDevice.toJsonString(devices.get(i));
    }
    return output;
  }

  /**
   * Easy, toggle pause and resume of streaming
   */
  public void toggleStreamingEnable() {
    sdkRequestHandler.toggleStreamingEnable();
  }

  /**
   * Get streaming is enabled or not.
   */
  public boolean isStreamingEnable() {
    return sdkRequestHandler.isStreamingEnable();
  }

  public String[] getStreamingHosts() {
    List<StreamHost> hosts = sdkRequestHandler.getStreamingHosts();
    // Same conversion as getDeviceList: one JSON string per host, and an empty array when there
    // are no hosts.
    String[] output = new String[hosts.size()];

    for (int i = 0; i < hosts.size(); i++) {
      output[i] = StreamHost.toJsonString(hosts.get(i));
    }
    return output;
  }

  public void showBluetoothSetting() {
    BluetoothDeviceUtils.showBluetooth(activity);
  }

  public void refreshPairing() {
    sdkRequestHandler.refreshPairing();
  }

  public void enableDevice(String address, int enable) {
    Log.i(TAG, "enableDevice: " + address + ", " + enable);
    // Any positive int enables the device, and zero or negative disables it; for example 1 gives
    // true, while 0 and -1 give false.
    sdkRequestHandler.enableDevice(address, enable > 0);
  }
}
