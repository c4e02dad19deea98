package com.evribex.bhapticsunity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.evribex.LegacyReset;
import com.evribex.bhapticsmanger.SdkRequestHandler;
import com.evribex.service.EvribexServiceClient;
import com.evribex.service.SimpleEvribexDevice;
import com.evribex.service.StreamHost;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.EvribexPlayerService;

@RunWith(RobolectricTestRunner.class)
public class ServiceModeTest {
    /**
     * Device 1 in position 1 with battery 70. The text is compared exactly with the device list,
     * so the key order and the absence of spaces matter.
     */
    static final String DEVICE = "{\"address\":\"D0:5E:00:00:00:01\",\"deviceName\":\"Tactosy2_V1\",\"position\":1,\"connected\":true,\"paired\":true,\"enable\":true,\"battery\":70,\"audioJackIn\":false}";
    Application app;
    /**
     * Each state the client reports, in order. JUnit builds a new test instance for every test
     * method, so the list starts empty each time.
     */
    List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LegacyReset.resetModule();
    }

    /**
     * Idling the main looper delivers the bind's queued callbacks, so states holds the bind's
     * outcome by the time the client is returned.
     */
    EvribexServiceClient client() {
        EvribexServiceClient client = new EvribexServiceClient(app, (state, description) -> states.add(state));
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void h1_everyWrapperCallReachesThePlayerService() {
        EvribexPlayerService service = EvribexPlayerService.install(app);
        service.addDevice(DEVICE);
        EvribexManagerWrapper wrapper = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().evribex;
        shadowOf(Looper.getMainLooper()).idle();

        wrapper.register("shot", "{\"frames\":[{\"startTime\":0,\"durationMillis\":500,\"position\":\"Head\"}]}");
        assertTrue(wrapper.isRegistered("shot"));
        wrapper.registerReflected("mirror", "{}");
        wrapper.submitDot("dot", "ForearmL", new int[]{0, 5}, new int[]{100, 40}, 300);
        byte[] expected = new byte[20];
        expected[0] = 100;
        expected[5] = 40;
        assertArrayEquals(expected, wrapper.getPositionStatus("ForearmL"));
        assertTrue(wrapper.isPlaying("dot"));
        wrapper.submitPath("path", "Head", new float[]{0.5f}, new float[]{0.5f}, new int[]{50}, 300);
        wrapper.submitRegistered("req", "shot", 1f, 1f, 0f, 0f);
        wrapper.submitRegisteredWithTime("shot", 100);
        assertTrue(wrapper.isAnythingPlaying());
        wrapper.turnOff("dot");
        assertFalse(wrapper.isPlaying("dot"));
        wrapper.turnOffAll();
        assertFalse(wrapper.isAnythingPlaying());

        assertArrayEquals(new String[]{DEVICE}, wrapper.getDeviceList());
        wrapper.togglePosition("D0:5E:00:00:00:01");
        assertEquals(2, SimpleEvribexDevice.fromJsonString(wrapper.getDeviceList()[0]).getPosition());
        wrapper.enableDevice("D0:5E:00:00:00:01", 0);
        // An int flag of 0 arrives at the service as enable=false.
        assertFalse(SimpleEvribexDevice.fromJsonString(wrapper.getDeviceList()[0]).isEnable());
        wrapper.ping("D0:5E:00:00:00:01");
        wrapper.pingAll();
        assertFalse(wrapper.isStreamingEnable());
        wrapper.toggleStreamingEnable();
        assertTrue(wrapper.isStreamingEnable());
        service.addHost("{\"ip\":\"127.0.0.9\",\"connected\":true}");
        assertEquals(Arrays.asList("{\"ip\":\"127.0.0.9\",\"connected\":true}"), Arrays.asList(wrapper.getStreamingHosts()));
        wrapper.refreshPairing();
        wrapper.quit();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling after quit lets the shadow record the unbind; exactly one unbound connection
        // means quit unbinds once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // Set equality means that no other binder method, for example destroy or hapticEnable, was
        // called on the way, quit included.
        assertEquals(new HashSet<>(Arrays.asList("registerHapticEvent", "isRegistered", "registerReflectHapticEvent",
                "hapticEventDot", "getStatus", "isPlaying", "hapticEventPath", "hapticEventRegistered",
                "hapticEventRegisteredByTime", "isAnythingPlaying", "hapticStopEvent", "hapticStopAllEvent",
                "getDeviceList", "togglePosition", "enableDevice", "ping", "isStreamingEnable",
                "toggleStreamingEnable", "getStreamingHosts", "refreshPairing")), new HashSet<>(service.calls));
        // One call comes from ping and one from pingAll, so with one device pingAll pinged exactly
        // once.
        assertEquals(2, service.calls.stream().filter("ping"::equals).count());
    }

    @Test
    public void bindStatesAndQuietCallsAfterDisconnect() {
        EvribexPlayerService.install(app).addDevice("{\"address\":");
        EvribexServiceClient client = client();
        assertEquals(Arrays.asList(1, 0), states);
        assertTrue(client.hasService());
        // The client turns the unreadable entry into a null element instead of dropping it or
        // throwing.
        assertNull(client.getDeviceList().get(0));

        client.onServiceDisconnected(new ComponentName(EvribexPlayerService.PACKAGE, EvribexPlayerService.ACTION));
        assertEquals(Arrays.asList(1, 0, 2), states);
        // After the disconnect every call returns a fallback without throwing: false, empty lists
        // and 20 zero bytes.
        client.registerHapticEvent("app", "k", "{}");
        assertFalse(client.isRegistered("app", "k"));
        assertFalse(client.isPlaying("app", "k"));
        assertTrue(client.getDeviceList().isEmpty());
        assertTrue(client.getStreamingHosts().isEmpty());
        assertArrayEquals(new byte[20], client.getStatus("Head"));
    }

    @Test
    public void aRefusedBindSendsState3AndRunsInLegacyMode() {
        EvribexPlayerService.refuse(app);
        client();
        // A refused bind reports only state 3, with no 1 or 0 before it.
        assertEquals(Arrays.asList(3), states);
        assertTrue(new SdkRequestHandler(app).isLegacyMode());
    }

    @Test
    public void deviceAndHostJsonRoundTrips() throws Exception {
        SimpleEvribexDevice device = SimpleEvribexDevice.fromJsonString(DEVICE);
        // Both sides are passed through JSONObject, so the comparison checks fields and values
        // through one serializer.
        assertEquals(new JSONObject(DEVICE).toString(), new JSONObject(SimpleEvribexDevice.toJsonString(device)).toString());
        SimpleEvribexDevice minimal = SimpleEvribexDevice.fromJsonString("{\"address\":\"A\",\"deviceName\":\"D\",\"position\":3,\"connected\":true,\"paired\":false}");
        // enable, battery and audioJackIn may be missing and then default to true, -1 and false.
        assertTrue(minimal.isEnable());
        assertEquals(-1, minimal.getBattery());
        assertFalse(minimal.isAudioJackIn());
        // Without "paired" the device is rejected as null, and a host without "connected" is
        // treated the same way below.
        assertNull(SimpleEvribexDevice.fromJsonString("{\"address\":\"A\",\"deviceName\":\"D\",\"position\":3,\"connected\":true}"));

        StreamHost host = StreamHost.fromJsonString("{\"ip\":\"127.0.0.9\",\"connected\":true}");
        assertEquals("{\"ip\":\"127.0.0.9\",\"connected\":true}", StreamHost.toJsonString(host));
        assertNull(StreamHost.fromJsonString("{\"ip\":\"127.0.0.9\"}"));
    }
}
