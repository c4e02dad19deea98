/*
 * Tests the wrapper after the player service's bind is refused, a case ServiceModeTest shows to
 * put SdkRequestHandler in legacy mode, where streaming reaches a LanPlayer at a loopback address.
 * The setup fixes the order: reset, refuse the bind, pair one device and start the LanPlayer, and
 * only then build the activity, whose onCreate creates the wrapper. One test turns streaming on,
 * waits for the host to be listed as connected and inspects the frame JSON the player received.
 * The other checks HapticStreamer's connect and disconnect results, the TCP reachability probe and
 * ConfigStore's handling of bad files.
 */
package com.evribex.bhapticsunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evribex.LegacyReset;
import com.evribex.bhapticsmanger.ConfigStore;
import com.evribex.bhapticsmanger.EvribexModule;
import com.evribex.bhapticsmanger.HapticStreamer;
import com.evribex.bhapticsmanger.utils.NetworkUtils;
import com.evribex.ble.utils.FileUtils;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.EvribexPlayerService;
import standin.LanPlayer;
import standin.TactDevice;

@RunWith(RobolectricTestRunner.class)
public class LegacyStreamingTest {
    static final String HOST = "127.0.0.7";
    Application app;
    LanPlayer lanPlayer;
    EvribexManagerWrapper wrapper;

    @Before
    public void legacyModeWithADeviceAndALanPlayer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reset runs here and again in stopLanPlayer, so each test starts after a reset
        // whatever the previous test left.
        LegacyReset.resetModule();
        EvribexPlayerService.refuse(app);
        TactDevice.pair("Tactosy2_V1", "D0:5E:00:00:00:01", 5, 1, 77);
        lanPlayer = LanPlayer.start(HOST);
        wrapper = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().evribex;
        // Runs queued main-thread tasks and moves the looper clock on by 1 s, so work the wrapper
        // posted during setup has run before a test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @After
    public void stopLanPlayer() throws Exception {
        LegacyReset.resetModule();
        lanPlayer.stop(1000);
    }

    /**
     * Polls every 20 ms for up to 8 s of wall time, then checks once more, so a timeout fails the
     * assertion instead of throwing.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    boolean hostIs(boolean connected) {
        String[] hosts = wrapper.getStreamingHosts();
        return hosts.length == 1 && hosts[0].equals("{\"ip\":\"" + HOST + "\",\"connected\":" + connected + "}");
    }

    @Test
    public void h4_streamingFindsThePlayerAndSendsFrames() throws Exception {
        assertFalse(wrapper.isStreamingEnable());
        wrapper.toggleStreamingEnable();
        assertTrue(wrapper.isStreamingEnable());
        // Enabling streaming must also persist isAutoStart=true in config.json; a fresh store
        // re-reads the file to prove it.
        assertTrue(new ConfigStore(app, "config.json").getBoolean("isAutoStart", false));
        waitFor(() -> hostIs(true));

        wrapper.submitDot("hit", "ForearmL", new int[]{0, 5}, new int[]{100, 40}, 1000);
        // Only the submitted frame carries intensity 40, so this finds its message among any
        // others the player received.
        waitFor(() -> lanPlayer.messages().stream().anyMatch(m -> m.contains("\"intensity\":40")));
        String sent = lanPlayer.messages().stream().filter(m -> m.contains("\"intensity\":40")).findFirst().get();
        JSONObject message = new JSONObject(sent);
        // A plain dot frame sends no pattern registration along with it.
        assertEquals(0, message.getJSONArray("register").length());
        JSONObject submit = message.getJSONArray("submit").getJSONObject(0);
        assertEquals("ForearmL", submit.getString("key"));
        assertEquals("frame", submit.getString("type"));
        JSONArray dots = submit.getJSONObject("frame").getJSONArray("dotPoints");
        // The two arrays are paired by position: index 0 gets 100 and index 5 gets 40, in the
        // order given.
        assertEquals("[{\"index\":0,\"intensity\":100},{\"index\":5,\"intensity\":40}]", dots.toString());

        wrapper.toggleStreamingEnable();
        assertFalse(wrapper.isStreamingEnable());
        // Turning streaming off leaves the host listed but marked as not connected.
        waitFor(() -> hostIs(false));
    }

    @Test
    public void connectionRulesReachabilityAndConfigFile() throws Exception {
        HapticStreamer streamer = EvribexModule.getHapticStreamer();
        // The thread snapshot lets the check below spot threads this test started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertTrue(streamer.connect(HOST));
        assertFalse(streamer.connect(HOST));
        assertFalse(streamer.disconnect("127.0.0.8"));
        assertTrue(streamer.disconnect(HOST));
        Thread.sleep(500);
        // "pool-" is the prefix Executors' default thread factory uses, so disconnecting must
        // leave no new pool thread running after 500 ms.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
        assertTrue(NetworkUtils.isReachableByTcp(HOST, LanPlayer.PORT));
        assertFalse(NetworkUtils.isReachableByTcp("127.0.0.8", LanPlayer.PORT));
        // The listening socket can complete a connection in its backlog of 1, yet the probe must
        // still report false, so a bare accept does not count as reachable.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.9"))) {
            assertFalse(NetworkUtils.isReachableByTcp("127.0.0.9", silent.getLocalPort()));
            // accept has no timeout and waits for the probe's queued connection; readAllBytes then
            // returns only at end of stream and otherwise throws after 1 s, so the probe must have
            // closed its socket.
            Socket probe = silent.accept();
            probe.setSoTimeout(1000);
            probe.getInputStream().readAllBytes();
        }

        FileUtils.writeFile(new File(app.getFilesDir(), "settings.json"), "{\"isAutoStart\":\"yes\"}");
        // A string "yes" gives false here rather than the default of true.
        assertFalse(new ConfigStore(app, "settings.json").getBoolean("isAutoStart", true));
        FileUtils.writeFile(new File(app.getFilesDir(), "settings.json"), "{not json");
        ConfigStore store = new ConfigStore(app, "settings.json");
        // When the file is not JSON, the default is returned.
        assertTrue(store.getBoolean("isAutoStart", true));
        store.setBoolean("isAutoStart", false);
        // setBoolean writes over the broken file, so a new store on it reads false.
        assertFalse(new ConfigStore(app, "settings.json").getBoolean("isAutoStart", true));
    }
}
