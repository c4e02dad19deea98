/*
 * Robolectric tests of the Bluetooth haptic-device path. Paired devices are simulated over shadow
 * GATT, the activity's wrapper connects them, and the tests check the frames written, the paired
 * list and the file it is saved to. start() launches the activity and advances the main looper one
 * second. startAndWaitJustUnderASecond stops at 900 ms, so a test can see that no connection has
 * been made yet. The device manager is reached statically through EvribexModule, and waitFor
 * covers frames written off the main thread by polling for up to three seconds.
 */
package com.evribex.bhapticsunity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.provider.Settings;

import com.evribex.LegacyReset;
import com.evribex.bhapticsmanger.EvribexManager;
import com.evribex.bhapticsmanger.EvribexManagerImpl;
import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.ble.BluetoothLeConstants;
import com.evribex.ble.BluetoothLeModule;
import com.evribex.ble.DataWriteCallback;
import com.evribex.ble.PairedDeviceManagerImpl;
import com.evribex.ble.internal.BLEException;
import com.evribex.ble.utils.FileUtils;
import com.evribex.commons.model.EvribexDevice;
import com.evribex.commons.model.EvribexDeviceType;
import com.evribex.commons.model.PositionType;
import com.evribex.service.SimpleEvribexDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.EvribexPlayerService;
import standin.TactDevice;

@RunWith(RobolectricTestRunner.class)
public class LegacyDevicesTest {
    /**
     * Address of the arm device paired in most tests; the other devices share the prefix and
     * differ in the last byte.
     */
    static final String ARM = "D0:5E:00:00:00:01";
    Application app;
    UnityPlayerActivity activity;
    EvribexManagerWrapper wrapper;

    /**
     * refuse is applied before any activity starts, because the wrapper is created during activity
     * start-up.
     */
    @Before
    public void legacyMode() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LegacyReset.resetModule();
        EvribexPlayerService.refuse(app);
    }

    void start() {
        startAndWaitJustUnderASecond();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void startAndWaitJustUnderASecond() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        wrapper = activity.evribex;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    }

    static EvribexManager manager() {
        return EvribexModule.getEvribexManager();
    }

    /**
     * Returns null when the manager holds no device with that address.
     */
    static EvribexDevice device(String address) {
        for (EvribexDevice d : manager().getDeviceList()) if (d.getAddress().equals(address)) return d;
        return null;
    }

    /**
     * The wrapper's getDeviceList returns JSON strings, which are parsed back here; index 0 is the
     * first device in the wrapper's order.
     */
    SimpleEvribexDevice listed(int i) {
        return SimpleEvribexDevice.fromJsonString(wrapper.getDeviceList()[i]);
    }

    /**
     * Polls every 10 ms for up to 3000 ms and then asserts once more, so a condition met right at
     * the deadline still passes.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void h3_pairedDeviceConnectsAndIsManagedFromTheList() throws Exception {
        TactDevice arm = TactDevice.pair("Tactosy2_V1", ARM, 5, 1, 77);
        // At 900 ms the arm is still disconnected and at 1000 ms it is connected, so the wrapper
        // connects paired devices between those two points after start.
        startAndWaitJustUnderASecond();
        assertFalse(arm.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(arm.isConnected());
        // After connecting, the manager reports the version as "1.05" and writes one config byte
        // holding the ordinal of the device's position, ForearmL for this arm.
        assertEquals("1.05", device(ARM).getVersion());
        assertArrayEquals(new byte[]{(byte) PositionType.ForearmL.ordinal()}, arm.lastConfig());
        SimpleEvribexDevice listed = listed(0);
        assertTrue(listed.isConnected());
        // In the JSON list ForearmL is position 1 and ForearmR, after toggling, is 2; the battery
        // is the 77 given to pair().
        assertEquals(1, listed.getPosition());
        assertEquals(77, listed.getBattery());

        // Toggling swaps the side, writes the new position byte to the device and saves it in
        // paired.json in the app's files directory, so all three places then show ForearmR.
        wrapper.togglePosition(ARM);
        assertEquals(2, listed(0).getPosition());
        assertArrayEquals(new byte[]{(byte) PositionType.ForearmR.ordinal()}, arm.lastConfig());
        String saved = FileUtils.readFile(new File(app.getFilesDir(), "paired.json"));
        assertEquals("ForearmR", new JSONArray(saved).getJSONObject(0).getString("position"));

        // Disabling with 0 disconnects the device, closes its GATT and stores "enable": false in
        // the file. Enabling with 1 reconnects at once, without the start-up delay.
        wrapper.enableDevice(ARM, 0);
        assertFalse(arm.isConnected());
        assertTrue(shadowOf(arm.gatt).isClosed());
        assertFalse(listed(0).isConnected());
        assertFalse(new JSONArray(FileUtils.readFile(new File(app.getFilesDir(), "paired.json"))).getJSONObject(0).getBoolean("enable"));
        wrapper.enableDevice(ARM, 1);
        assertTrue(arm.isConnected());
        assertTrue(listed(0).isConnected());

        // Battery and audio-jack notifications from the device update the wrapper's list.
        arm.notifyBattery(33);
        assertEquals(33, listed(0).getBattery());
        arm.notifyAudioJack(true);
        assertTrue(listed(0).isAudioJackIn());
    }

    @Test
    public void h3_pingAndRefreshPairing() throws Exception {
        TactDevice arm = TactDevice.pair("Tactosy2_V1", ARM, 5, 1, 77);
        TactDevice glove = TactDevice.pair("TactGlove (L) V1", "D0:5E:00:00:00:02", 1, 1, 50);
        start();
        // A single ping writes PING_BYTES to the arm, and pingAll sends the glove its own
        // PING_GLOVE_BYTES. Both then fall back to an all-zero frame without further calls, which
        // waitFor checks.
        wrapper.ping(ARM);
        assertArrayEquals(EvribexManagerImpl.PING_BYTES, arm.lastFrame());
        wrapper.pingAll();
        assertArrayEquals(EvribexManagerImpl.PING_GLOVE_BYTES, glove.lastFrame());
        waitFor(() -> Arrays.equals(new byte[20], arm.lastFrame()) && Arrays.equals(new byte[20], glove.lastFrame()));

        // refreshPairing rereads the bonded devices: the unpaired glove drops out and the newly
        // paired head joins and connects, leaving two entries.
        glove.unpair();
        TactDevice head = TactDevice.pair("Tactal_V2", "D0:5E:00:00:00:03", 2, 1, 60);
        wrapper.refreshPairing();
        List<String> addresses = new ArrayList<>();
        for (String json : wrapper.getDeviceList()) addresses.add(SimpleEvribexDevice.fromJsonString(json).getAddress());
        assertEquals(2, addresses.size());
        assertTrue(addresses.containsAll(Arrays.asList(ARM, "D0:5E:00:00:00:03")));
        assertTrue(head.isConnected());
    }

    @Test
    public void h2_playbackReachesTheDevicesPosition() throws Exception {
        TactDevice arm = TactDevice.pair("Tactosy2_V1", ARM, 5, 1, 77);
        start();
        wrapper.register("shot", "{\"frames\":[{\"startTime\":0,\"durationMillis\":2000,\"position\":\"ForearmL\",\"dotPoints\":[{\"index\":2,\"intensity\":90}]}]}");
        assertTrue(wrapper.isRegistered("shot"));
        // The registered dot on motor 2 reaches the arm because the frame's position, ForearmL,
        // matches the arm's. Later dots and paths on the same position merge into the same frame.
        wrapper.submitRegistered("shot", "shot", 1f, 1f, 0f, 0f);
        byte[] expected = new byte[20];
        expected[2] = 90;
        waitFor(() -> Arrays.equals(expected, arm.lastFrame()));
        assertTrue(wrapper.isPlaying("shot"));
        assertTrue(wrapper.isAnythingPlaying());
        wrapper.submitDot("dot", "ForearmL", new int[]{7}, new int[]{100}, 2000);
        expected[7] = 100;
        waitFor(() -> Arrays.equals(expected, arm.lastFrame()));
        // The path point (0, 1) lands on motor 16, the first column of the last row of the
        // 20-motor grid.
        wrapper.submitPath("path", "ForearmL", new float[]{0f}, new float[]{1f}, new int[]{40}, 2000);
        expected[16] = 40;
        waitFor(() -> Arrays.equals(expected, arm.lastFrame()));
        // turnOffAll stops every key, and the device receives an all-zero frame.
        wrapper.turnOffAll();
        waitFor(() -> Arrays.equals(new byte[20], arm.lastFrame()));
        assertFalse(wrapper.isPlaying("shot"));
        assertFalse(wrapper.isAnythingPlaying());
    }

    @Test
    public void h5_bluetoothSettingsQuitAndStartAgain() throws Exception {
        TactDevice arm = TactDevice.pair("Tactosy2_V1", ARM, 5, 1, 77);
        start();
        // The settings screen is opened with the platform's ACTION_BLUETOOTH_SETTINGS intent.
        wrapper.showBluetoothSetting();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // quit disconnects and closes every device and empties the manager's list.
        wrapper.quit();
        assertFalse(arm.isConnected());
        assertTrue(shadowOf(arm.gatt).isClosed());
        assertTrue(manager().getDeviceList().isEmpty());

        // A new wrapper on the same activity connects the arm again after one second and can play
        // at once.
        wrapper = new EvribexManagerWrapper(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(arm.isConnected());
        wrapper.submitDot("dot", "ForearmL", new int[]{3}, new int[]{80}, 2000);
        byte[] expected = new byte[20];
        expected[3] = 80;
        waitFor(() -> Arrays.equals(expected, arm.lastFrame()));
    }

    @Test
    public void deviceTypesFromNamesAndRawValues() {
        // Tactot3 with 509 gives TacSuit40 while TactotV3 with 1 gives Tactot, and TactXyz, not a
        // known name, still maps through 510; in these cases the raw value wins over the name. A
        // null name yields Others even with 509.
        assertEquals(EvribexDeviceType.TacSuit40, EvribexDeviceType.ToDeviceType("Tactot3", 509));
        assertEquals(EvribexDeviceType.TacSuit16, EvribexDeviceType.ToDeviceType("TactXyz", 510));
        assertEquals(EvribexDeviceType.Tactot, EvribexDeviceType.ToDeviceType("TactotV3", 1));
        assertEquals(EvribexDeviceType.GloveR, EvribexDeviceType.ToDeviceType("TactGlove (R)", 1));
        assertEquals(EvribexDeviceType.Tactosy2, EvribexDeviceType.ToDeviceType("TactosyX", 1));
        assertEquals(EvribexDeviceType.Others, EvribexDeviceType.ToDeviceType(null, 509));
        // Product names are matched case-sensitively, and the Tact prefix alone is not enough.
        assertTrue(EvribexDeviceType.isEvribexProduct("Tactal_V2"));
        assertFalse(EvribexDeviceType.isEvribexProduct("tactal_V2"));
        assertFalse(EvribexDeviceType.isEvribexProduct("TactUnknown"));
    }

    @Test
    public void pairedListKeepsSavedEntriesOfBondedDevicesAndSidesPairs() throws Exception {
        TactDevice.pair("Tactosy2_V1", ARM, 5, 1, 77);
        TactDevice.pair("Tactosy2_V1", "D0:5E:00:00:00:02", 5, 1, 77);
        // The saved file lists an address that is not bonded, plus the arm with "enable": false;
        // only bonded devices come back, so the entry ending in 09 is dropped.
        FileUtils.writeFile(new File(app.getFilesDir(), "paired.json"),
                "[{\"id\":\"D0:5E:00:00:00:09\",\"name\":\"Tactal\",\"position\":\"Head\",\"rawValue\":-1},"
                        + "{\"id\":\"" + ARM + "\",\"name\":\"Tactosy2_V1\",\"position\":\"ForearmL\",\"rawValue\":-1,\"enable\":false}]");
        List<EvribexDevice> paired = new PairedDeviceManagerImpl(app).getPairedDevices();
        assertEquals(2, paired.size());
        List<PositionType> positions = new ArrayList<>();
        for (EvribexDevice d : paired) positions.add(d.getPosition());
        // The two bonded Tactosy2_V1 devices get opposite sides, ForearmL and ForearmR. The saved
        // "enable": false stays on ARM, while the other device is enabled.
        assertTrue(positions.containsAll(Arrays.asList(PositionType.ForearmL, PositionType.ForearmR)));
        for (EvribexDevice d : paired) assertEquals(!d.getAddress().equals(ARM), d.isEnable());
    }

    @Test
    public void bleModuleRefusesOtherNamesAndLocksOneOperationPerDevice() {
        TactDevice arm = TactDevice.pair("Tactosy2_V1", ARM, 5, 1, 77);
        TactDevice.pair("Tactosy2_V1", "D0:5E:00:00:00:02", 5, 1, 77);
        // Once renamed "Speaker", the arm no longer matches the "Tact" filter given to the
        // constructor, so connect refuses it.
        shadowOf(arm.device).setName("Speaker");
        BluetoothLeModule ble = new BluetoothLeModule(app, "Tact");
        assertFalse(ble.connect(ARM, null));
        assertTrue(ble.connect("D0:5E:00:00:00:02", null));
        String address = "D0:5E:00:00:00:02";
        DataWriteCallback written = (a, uuid, status) -> { };
        ble.discoverAllServices(address, null);
        try {
            // Writing to a characteristic that the discovered service lacks throws a BLEException
            // naming it non-existing.
            ble.writeWithResponse(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, java.util.UUID.randomUUID(), new byte[1], written);
            throw new AssertionError("a write to a missing characteristic");
        } catch (BLEException expected) {
            assertTrue(expected.getMessage().contains("non-existing characteristic"));
        }
        ble.writeWithResponse(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[20], written);
        BluetoothGattService motor = ble.getServices(address).get(0);
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(ble.getAdapter().getRemoteDevice(address)).getBluetoothGatts().get(0));
        // A write result of 1 makes the stack refuse the write, reported as "Write refused".
        // Resetting it to 0 lets the next write through, so a refused write does not leave the
        // device locked.
        gatt.setWriteCharacteristicResult(1);
        try {
            ble.writeWithResponse(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[20], written);
            throw new AssertionError("a write the stack refuses");
        } catch (BLEException expected) {
            assertTrue(expected.getMessage().startsWith("Write refused"));
        }
        gatt.setWriteCharacteristicResult(0);
        ble.writeWithResponse(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[20], written);

        // Turning notification off writes the platform's DISABLE_NOTIFICATION_VALUE to the
        // characteristic's first descriptor.
        ble.setCharacteristicNotification(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_BATTERY_UUID, false, null);
        BluetoothGattCharacteristic battery = motor.getCharacteristic(BluetoothLeConstants.CHAR_BATTERY_UUID);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, battery.getDescriptors().get(0).getValue());

        // The device has not answered this read yet.
        motor.getCharacteristic(BluetoothLeConstants.CHAR_VERSION_UUID).setValue((byte[]) null);
        // While this read is unanswered, the device's one-operation lock stays held, so the write
        // that follows is rejected.
        ble.read(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_VERSION_UUID, (a, uuid, bytes, status) -> { });
        try {
            ble.writeWithResponse(address, BluetoothLeConstants.SERIVCE_MOTOR_UUID, BluetoothLeConstants.CHAR_MOTOR_UUID, new byte[20], written);
            throw new AssertionError("a write while a read is pending");
        } catch (BLEException expected) {
            assertEquals("Other operation is running", expected.getMessage());
        }
    }

    @Test
    public void setMotorSkipsARepeatedFrameAndTheListSortsConnectedFirst() {
        TactDevice vest = TactDevice.pair("TactotV3", "D0:5E:00:00:00:04", 1, 1, 50);
        TactDevice.pair("TactosyF_V1", "D0:5E:00:00:00:05", 1, 1, 50);
        TactDevice.pair("Tactal_V2", "D0:5E:00:00:00:03", 1, 1, 50);
        TactDevice.pair("Tactosy2_V1", ARM, 5, 1, 77);
        start();
        byte[] frame = new byte[20];
        frame[1] = 60;
        // The second frame equals the first in content, so setMotor skips it, and the device keeps
        // the first array instance, as assertSame checks.
        manager().setMotor(ARM, frame);
        manager().setMotor(ARM, frame.clone());
        assertSame(frame, device(ARM).getLastBytes());

        // Disabling the vest disconnects it and moves it to the end of the list, after the three
        // connected devices.
        manager().enable("D0:5E:00:00:00:04", false);
        assertFalse(vest.isConnected());
        List<PositionType> order = new ArrayList<>();
        for (EvribexDevice d : manager().getDeviceList()) order.add(d.getPosition());
        assertEquals(Arrays.asList(PositionType.Head, PositionType.ForearmL, PositionType.FootL, PositionType.Vest), order);
    }
}
