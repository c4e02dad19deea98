/*
 * Robolectric tests that start ForceTubeVRInterface through UnityPlayerActivity, pair named guns
 * with the ForceTubeGuns helper and compare the bytes it reports as written. They cover which
 * names connect, the frames sent for kicks, rumbles and shots, channel membership and its JSON,
 * battery, forced reconnection, saving and loading, and stopping. Connections happen on background
 * threads, so the tests poll with waitFor and read bytes over time windows. The before-each step
 * stops the previous instance and clears ConnectedThread.all, since both are statics that outlive
 * a test.
 */
package com.SolmeLor.ForceTubeVRInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.CompanionProvider;
import standin.ForceTubeGuns;

@RunWith(RobolectricTestRunner.class)
public class ForceTubeVRInterfaceTest {
    static final String GUN = "ForceTubeVR 1042";
    static final String GUN2 = "ForceTubeVR 2084";
    static final String GUN3 = "ForceTubeVR 3126";
    /**
     * Expected right after connecting: two frames of the same shape as the rumble frames below,
     * with third byte 1, the second carrying 0.
     */
    static final byte[] INIT = {0x2a, (byte) 0xb0, 1, (byte) 0xcc, 0x2a, (byte) 0xb0, 1, 0};

    /** The interface lives for the process as in the app: a new test stops the last one's. */
    @Before
    public void stopLastInstance() throws Exception {
        // Reached by reflection; setAccessible lets the test read and clear the static field
        // whatever its access.
        Field f = ForceTubeVRInterface.class.getDeclaredField("instance");
        f.setAccessible(true);
        ForceTubeVRInterface old = (ForceTubeVRInterface) f.get(null);
        if (old != null) {
            old.stop();
            // Finds any thread still inside bluetoothConnection and waits for it, so a late
            // connection cannot add to the next test's ConnectedThread.all.
            for (Thread t : Thread.getAllStackTraces().keySet())
                for (StackTraceElement e : t.getStackTrace())
                    if (e.getMethodName().equals("bluetoothConnection")) {
                        t.interrupt();
                        // Gives up after 10 s rather than hanging the suite.
                        t.join(10000);
                        break;
                    }
            f.set(null, null);
        }
        // Cleared even when no instance existed.
        ConnectedThread.all.clear();
    }

    static ForceTubeVRInterface start() {
        // Builds the activity through its lifecycle and takes the interface from its forceTube
        // field.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().forceTube;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.ok() && System.currentTimeMillis() < end) Thread.sleep(20);
        // Checks once more after the deadline, so a success on the last 20 ms poll still passes.
        assertTrue("condition not met in " + millis + " ms", condition.ok());
    }

    static void waitConnected(int count) throws Exception {
        // Allows 1.5 s per gun plus 6 s, so 9 s for two guns, then discards
        // ForceTubeGuns.written(200) so that later byte comparisons start after the connection
        // output.
        waitFor(() -> ConnectedThread.all.size() == count, 1500L * count + 6000);
        ForceTubeGuns.written(200);
    }

    /**
     * Parses ListChannels and returns the gun names of one channel, in listed order.
     */
    static List<String> channel(ForceTubeVRInterface ft, String name) throws Exception {
        JSONArray array = new JSONObject(ft.ListChannels()).getJSONObject("channels").getJSONArray(name);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) names.add(array.getJSONObject(i).getString("name"));
        return names;
    }

    static List<String> list(String... names) {
        return java.util.Arrays.asList(names);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void f1_startConnectsOnlyGunsPassingTheKeyIntoTheFirstChannel() throws Exception {
        // Four names are paired, and only GUN is expected to connect.
        ForceTubeGuns.pair(GUN, "ForceTubeVR 1043", "ForceTubeVR abc", "Tactosy 1042");
        ForceTubeVRInterface ft = start();
        waitFor(() -> ConnectedThread.all.size() == 1, 4000);
        assertArrayEquals(INIT, ForceTubeGuns.written(300));
        // Waits past the first connection so that a late second one would show up in the size
        // check.
        Thread.sleep(1500);
        assertEquals(GUN, ConnectedThread.all.get(0).deviceName);
        assertEquals(1, ConnectedThread.all.size());
        assertEquals(list(GUN), channel(ft, "pistol1"));
    }

    @Test
    public void f2_kickRumbleAndShotReachTheTargetsGuns() throws Exception {
        ForceTubeGuns.pair(GUN);
        ForceTubeVRInterface ft = start();
        waitConnected(1);
        // Target 4 holds the gun from the start; later tests remove it from 4 and find pistol1
        // empty.
        ft.sendKick((byte) 100, 4);
        // A kick is a frame with third byte 0 and the power, followed by the same frame with power
        // 0.
        assertArrayEquals(bytes(0x2a, 0xb0, 0, 100, 0x2a, 0xb0, 0, 0), ForceTubeGuns.written(200));
        ft.sendRumble((byte) 50, 0, 4);
        // A rumble with duration 0 sends a single frame with third byte 1 and no reset.
        assertArrayEquals(bytes(0x2a, 0xb0, 1, 50), ForceTubeGuns.written(200));
        // A shot with kick 0 sends only the rumble frame; with rumble 0 it sends only the kick
        // pair.
        ft.sendShot((byte) 0, (byte) 60, 0, 0);
        assertArrayEquals(bytes(0x2a, 0xb0, 1, 60), ForceTubeGuns.written(200));
        ft.sendShot((byte) 90, (byte) 0, 0, 4);
        assertArrayEquals(bytes(0x2a, 0xb0, 0, 90, 0x2a, 0xb0, 0, 0), ForceTubeGuns.written(200));
        assertEquals(0, ft.tempoToKickPower(0.03f));
        assertEquals((byte) 128, ft.tempoToKickPower(0.08f));
        assertEquals((byte) 255, ft.tempoToKickPower(0.13f));
        // A negative tempo is expected to give full power, like tempos of 0.13 and above.
        assertEquals((byte) 255, ft.tempoToKickPower(-0.01f));
    }

    @Test
    public void sendToIoWritesOnlyToTheTargetedChannels() throws Exception {
        ForceTubeGuns.pair(GUN);
        ForceTubeVRInterface ft = start();
        waitConnected(1);
        // None of these targets reach the gun, so 300 ms pass with no bytes.
        for (int target : new int[]{1, 2, 3, 5, 6, 7, 8, -1}) ft.sendKick((byte) 1, target);
        assertEquals(0, ForceTubeGuns.written(300).length);
        // Target 0 reaches it: 8 bytes, one kick pair.
        ft.sendKick((byte) 1, 0);
        assertEquals(8, ForceTubeGuns.written(200).length);
        ft.RemoveFromChannel(4, GUN);
        ft.AddToChannel(3, GUN);
        // After the move from channel 4 to 3, both target 1 and target 3 reach the gun.
        ft.sendKick((byte) 1, 1);
        assertEquals(8, ForceTubeGuns.written(200).length);
        ft.sendKick((byte) 1, 3);
        assertEquals(8, ForceTubeGuns.written(200).length);
    }

    @Test
    public void rumbleWithDurationEndsWithResetUnlessANewerRumbleStarted() throws Exception {
        ForceTubeGuns.pair(GUN);
        ForceTubeVRInterface ft = start();
        waitConnected(1);
        // The first rumble would reset at 300 ms, but the second, started at 100 ms, supersedes
        // it, so no reset is expected until the second ends at about 800 ms.
        ft.sendRumble((byte) 50, 300, 4);
        Thread.sleep(100);
        ft.sendRumble((byte) 60, 700, 4);
        Thread.sleep(500);
        // At about 600 ms only the two rumble frames have been written.
        assertArrayEquals(bytes(0x2a, 0xb0, 1, 50, 0x2a, 0xb0, 1, 60), ForceTubeGuns.written(10));
        // The single reset then arrives within the next 500 ms.
        assertArrayEquals(bytes(0x2a, 0xb0, 1, 0), ForceTubeGuns.written(500));
    }

    @Test
    public void f3_listsConnectedGunsChannelsAndBattery() throws Exception {
        ForceTubeGuns.pair(GUN);
        // The battery reading is set before start, and the interface reports -1 until it arrives.
        ForceTubeGuns.feedBattery(64);
        ForceTubeVRInterface ft = start();
        assertEquals(-1, ft.getBatteryPercent());
        waitConnected(1);
        assertEquals("{\"Connected\":[\"" + GUN + "\"]}", ft.ListConnectedForceTube());
        waitFor(() -> ft.getBatteryPercent() == 64, 4000);
        JSONObject gun = new JSONObject(ft.ListChannels()).getJSONObject("channels").getJSONArray("pistol1").getJSONObject(0);
        assertEquals(64, gun.getInt("batteryLevel"));
    }

    @Test
    public void f4_channelEditsAndForcedReconnection() throws Exception {
        ForceTubeGuns.pair(GUN);
        ForceTubeVRInterface ft = start();
        waitConnected(1);
        // Removing and adding report true for a connected gun, and a name that is not connected is
        // refused.
        assertTrue(ft.RemoveFromChannel(4, GUN));
        assertTrue(ft.AddToChannel(6, GUN));
        assertFalse(ft.AddToChannel(6, "ForceTubeVR 9999"));
        // onError drops the connection, and the gun then drops out of the listing of channel 6.
        ConnectedThread.all.get(0).onError();
        assertEquals(list(), channel(ft, "other"));
        ForceTubeGuns.replug();
        waitConnected(1);
        // After reconnecting, the gun returns to channel 6 rather than pistol1, so channel edits
        // survive a reconnect.
        assertEquals(list(GUN), channel(ft, "other"));
        assertEquals(list(), channel(ft, "pistol1"));
        ft.ClearChannel(6);
        assertEquals(list(), channel(ft, "other"));
        ft.AddToChannel(7, GUN);
        ft.AddToChannel(2, GUN);
        // Empties every channel, including those filled just before, checked here on vest and
        // rifleButt.
        ft.ClearAllChannel();
        assertEquals(list(), channel(ft, "vest"));
        assertEquals(list(), channel(ft, "rifleButt"));
        // InitChannels replaces all six lists from JSON and reports true once accepted.
        assertTrue(ft.InitChannels("{\"channels\":{\"rifleButt\":[],\"rifleBolt\":[],\"pistol1\":[],\"pistol2\":[{\"name\":\"" + GUN + "\"}],\"other\":[],\"vest\":[]}}"));
        assertEquals(list(GUN), channel(ft, "pistol2"));
    }

    @Test
    public void forcedReconnectionReachesAListedGunBehindAnUnlistedConnectedOne() throws Exception {
        ForceTubeGuns.pair(GUN, GUN2);
        ForceTubeVRInterface ft = start();
        waitConnected(2);
        List<String> bonded = new ArrayList<>();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) bonded.add(device.getName());
        // The bonded order picks the gun to list, so the test does not depend on which name the
        // adapter returns first.
        String listed = bonded.get(1);
        ft.AddToChannel(6, listed);
        // Iterates over a copy, since onError may change ConnectedThread.all.
        for (ConnectedThread c : new ArrayList<>(ConnectedThread.all)) if (c.deviceName.equals(listed)) c.onError();
        assertEquals(list(), channel(ft, "other"));
        ForceTubeGuns.replug();
        waitFor(() -> channel(ft, "other").equals(list(listed)), 9000);
    }

    @Test
    public void firstEmptyChannelFollowsHandednessAndDisconnectAllDropsEveryGun() throws Exception {
        ForceTubeGuns.pair(GUN, GUN2, GUN3);
        ForceTubeVRInterface ft = start();
        waitConnected(3);
        List<String> placed = new ArrayList<>();
        // Started through the activity, the three guns are expected across pistol1, pistol2 and
        // rifleButt.
        for (String name : new String[]{"pistol1", "pistol2", "rifleButt"}) placed.addAll(channel(ft, name));
        assertEquals(3, placed.size());
        // DisconnectAll empties the connection list at once and clears those channels.
        ft.DisconnectAll();
        assertEquals(0, ConnectedThread.all.size());
        assertEquals(0, channel(ft, "pistol1").size() + channel(ft, "pistol2").size() + channel(ft, "rifleButt").size());

        // Runs the before-each step directly to stop this instance before a second one is built.
        stopLastInstance();
        ForceTubeGuns.replug();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With false as the second argument, the same three guns are expected across rifleButt,
        // rifleBolt and pistol1 instead.
        ForceTubeVRInterface left = ForceTubeVRInterface.getInstance(activity, false);
        waitConnected(3);
        placed.clear();
        for (String name : new String[]{"rifleButt", "rifleBolt", "pistol1"}) placed.addAll(channel(left, name));
        assertEquals(3, placed.size());
    }

    @Test
    public void companionOrderForcesListedGunsAndKeepsOthersOut() throws Exception {
        ForceTubeGuns.pair(GUN, GUN2);
        // The fifth install argument lists GUN on its own line; the test expects only that gun, in
        // other, and every other channel empty.
        CompanionProvider.install("", "", "", "", GUN + "\n");
        ForceTubeVRInterface ft = start();
        waitFor(() -> !channel(ft, "other").isEmpty(), 9000);
        // Waits past a possible second connection before checking that nothing else was placed.
        Thread.sleep(1500);
        assertEquals(list(GUN), channel(ft, "other"));
        for (String name : new String[]{"rifleButt", "rifleBolt", "pistol1", "pistol2", "vest"})
            assertEquals(list(), channel(ft, name));
    }

    @Test
    public void f5_savedChannelsLoadBackIntoTheSameLists() throws Exception {
        ForceTubeGuns.pair(GUN, GUN2);
        ForceTubeVRInterface ft = start();
        waitConnected(2);
        // Nothing has been saved yet, so loading reports false.
        assertFalse(ft.LoadChannelJSon());
        assertEquals(2, channel(ft, "pistol1").size() + channel(ft, "pistol2").size());
        ft.RemoveFromChannel(5, channel(ft, "pistol2").get(0));
        // Picks the connected gun that is not in pistol1.
        String moved = ConnectedThread.all.get(0).deviceName.equals(channel(ft, "pistol1").get(0)) ? ConnectedThread.all.get(1).deviceName : ConnectedThread.all.get(0).deviceName;
        ft.AddToChannel(7, moved);
        String before = ft.ListChannels();
        assertTrue(ft.SaveChannelJSon());
        ft.ClearAllChannel();
        assertTrue(ft.LoadChannelJSon());
        // Both sides are reparsed and reserialised the same way, so formatting cannot cause a
        // mismatch.
        assertEquals(new JSONObject(before).toString(), new JSONObject(ft.ListChannels()).toString());
    }

    @Test
    public void f6_settingsResearchAndStop() throws Exception {
        ForceTubeGuns.pair(GUN);
        ForceTubeVRInterface ft = start();
        waitConnected(1);
        ft.openBluetoothSettings();
        // Robolectric records the started activity instead of launching it.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.settings.bluetooth.BluetoothSettings", settings.getComponent().getClassName());

        ft.setActiveResearch(false);
        ConnectedThread.all.get(0).onError();
        ForceTubeGuns.replug();
        // With research off, the dropped gun stays disconnected for 5.5 s even though it is
        // available again.
        Thread.sleep(5500);
        assertEquals(0, ConnectedThread.all.size());
        ft.setActiveResearch(true);
        // Turning research back on reconnects it.
        waitConnected(1);

        ft.stop();
        // stop ends the connections in the background, hence the wait.
        waitFor(() -> ConnectedThread.all.isEmpty(), 6000);
    }
}
