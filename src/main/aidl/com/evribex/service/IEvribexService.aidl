package com.evribex.service;

// The evribex player app's haptic service, as EvribexServiceClient calls it.
interface IEvribexService {
    void hapticEnable();
    void hapticDisable();
    void destroy();

    void registerHapticEvent(String appId, String key, String project);
    void registerReflectHapticEvent(String appId, String key, String project);
    void hapticEventRegisteredByTime(String appId, String key, int startTime);
    void hapticEventDot(String appId, String key, String position, in byte[] pattern, int durationMillis);
    void hapticEventPath(String appId, String key, String position, int pointCount, in float[] x, in float[] y, in int[] intensity, int durationMillis);
    void hapticEventRegistered(String appId, String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY);
    void hapticStopAllEvent();
    void hapticStopEvent(String appId, String key);

    boolean isRegistered(String appId, String key);
    boolean isPlaying(String appId, String key);
    boolean isAnythingPlaying();
    byte[] getStatus(String position);

    void togglePosition(String address);
    void ping(String address);
    void pair(String address);
    void unpair(String address);
    void toggleScan();
    boolean isScanning();
    List<String> getDeviceList();
    void refreshPairing();
    void enableDevice(String address, boolean enable);

    void toggleStreamingEnable();
    boolean isStreamingEnable();
    List<String> getStreamingHosts();
    void searchHosts();
}
