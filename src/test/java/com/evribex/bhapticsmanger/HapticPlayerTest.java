/*
 * Robolectric tests of the haptic player. JSON projects are built from frame, dot and path
 * strings, registered under a name and played under a key. Results are checked through
 * getPositionStatus, which returns one intensity byte per motor for a position. Each test first
 * disposes any module left from an earlier test and then initializes a fresh one, because the
 * player is reached through EvribexModule's static state. Timing tests sleep in real time, so
 * playback runs on the wall clock.
 */
package com.evribex.bhapticsmanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evribex.LegacyReset;
import com.evribex.commons.model.PositionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HapticPlayerTest {
    HapticPlayer player;

    @Before
    public void initialize() throws Exception {
        LegacyReset.resetModule();
        EvribexModule.initialize(RuntimeEnvironment.getApplication());
        player = EvribexModule.getHapticPlayer();
    }

    static String frame(int start, int duration, String position, String dots, String paths) {
        return "{\"startTime\":" + start + ",\"durationMillis\":" + duration + ",\"position\":\"" + position
                + "\",\"dotPoints\":[" + dots + "],\"pathPoints\":[" + paths + "]}";
    }

    static String project(String... frames) {
        return "{\"frames\":[" + String.join(",", frames) + "]}";
    }

    static String dot(int index, int intensity) {
        return "{\"index\":" + index + ",\"intensity\":" + intensity + "}";
    }

    static String path(double x, double y, int intensity) {
        return "{\"x\":" + x + ",\"y\":" + y + ",\"intensity\":" + intensity + "}";
    }

    /**
     * Builds the 20-motor array that one position reports from (index, intensity) pairs: motors(0,
     * 100, 19, 50) sets byte 0 to 100 and byte 19 to 50.
     */
    static byte[] motors(int... indexAndIntensity) {
        byte[] m = new byte[20];
        for (int i = 0; i < indexAndIntensity.length; i += 2) m[indexAndIntensity[i]] = (byte) indexAndIntensity[i + 1];
        return m;
    }

    @Test
    public void h2_registeredProjectPlaysThenStops() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        player.setStatusChangeCallback(changes::incrementAndGet);
        player.registerProject("shot", project(frame(0, 300, "ForearmL", dot(0, 100), path(1, 1, 50))));
        assertTrue(player.isRegistered("shot"));
        assertFalse(player.isRegistered("other"));

        // The path point (1, 1) lands on motor 19, the last of 20. The frame lasts 300 ms, so
        // after 450 ms every motor is 0 again.
        player.submitRegistered("shot");
        assertArrayEquals(motors(0, 100, 19, 50), player.getPositionStatus(PositionType.ForearmL));
        assertTrue(player.isPlaying("shot"));
        assertTrue(player.isAnythingPlaying());
        Thread.sleep(450);
        assertArrayEquals(new byte[20], player.getPositionStatus(PositionType.ForearmL));
        assertFalse(player.isAnythingPlaying());
        // The status callback fires more than twice while the project plays; seeing no further
        // calls in the next 100 ms shows that the timer halts once nothing is left playing.
        int seen = changes.get();
        assertTrue(seen > 2);
        Thread.sleep(100);
        assertEquals("the timer stops when idle", seen, changes.get());

        player.submitRegistered("shot");
        player.turnOff("shot");
        assertFalse(player.isPlaying("shot"));
        player.submitRegistered("shot");
        player.turnOffAll();
        assertFalse(player.isAnythingPlaying());
    }

    @Test
    public void dotsAndPathsLightTheirMotorsAndTheHighestWins() {
        player.submitDot("a", "Head", new int[]{0, 19}, new int[]{50, 80}, 1000);
        player.submitPath("b", "Head", new float[]{1f, 0.4f}, new float[]{0.5f, 1f}, new int[]{70, 90}, 1000);
        player.submitDot("c", "Head", new int[]{19}, new int[]{60}, 1000);
        // Paths land on a 4-column, 5-row grid, consistent with index = round(y × 4) × 4 + round(x
        // × 3): (1, 0.5) gives 2 × 4 + 3 = 11 and (0.4, 1) gives 4 × 4 + 1 = 17. Where keys
        // overlap, motor 19 keeps 80 from "a" over 60 from "c", so the highest intensity wins.
        assertArrayEquals(motors(0, 50, 11, 70, 17, 90, 19, 80), player.getPositionStatus(PositionType.Head));
    }

    @Test
    public void optionsScaleShiftAndTurnAroundTheTorso() throws Exception {
        player.registerProject("p", project(frame(0, 100, "VestFront", dot(1, 40), path(0.5, 0.5, 60) + "," + path(0, 0.8, 30))));
        // Both factors of 2 take effect. The dot doubles from 40 to 80, the 60 path point doubles
        // and is capped at 100, and the 100 ms frame lasts long enough to still play at 150 ms.
        // The 180 turn moves that path light to the vest's back half, bytes 20 to 39, while the
        // dot stays on the front.
        player.submitRegistered("k", "p", 2f, 2f, 180f, 0.3f);
        byte[] vest = player.getPositionStatus(PositionType.Vest);
        assertEquals(40, vest.length);
        byte[] front = java.util.Arrays.copyOfRange(vest, 0, 20);
        byte[] back = java.util.Arrays.copyOfRange(vest, 20, 40);
        assertArrayEquals(motors(1, 80), front);
        assertArrayEquals(motors(14, 100), back);
        Thread.sleep(150);
        assertTrue(player.isPlaying("k"));

        // A key whose project name is not registered plays nothing.
        player.submitRegistered("k2", "missing", 1f, 1f, 0f, 0f);
        assertFalse(player.isPlaying("k2"));
    }

    @Test
    public void reflectedProjectSwapsSidesAndMirrorsColumns() {
        // Reflection moves ForearmL frames to ForearmR and mirrors columns in place. On the 4-wide
        // Head grid, dot 5 (row 1, column 1) becomes 6 (column 2), and the path point (0, 0)
        // becomes motor 3.
        player.registerProjectReflected("r", project(
                frame(0, 1000, "ForearmL", dot(0, 90), ""),
                frame(0, 1000, "Head", dot(5, 40), path(0, 0, 70))));
        player.submitRegistered("r");
        assertArrayEquals(motors(0, 90), player.getPositionStatus(PositionType.ForearmR));
        assertArrayEquals(new byte[20], player.getPositionStatus(PositionType.ForearmL));
        assertArrayEquals(motors(3, 70, 6, 40), player.getPositionStatus(PositionType.Head));
    }

    @Test
    public void playingFromAStartTimeSkipsEndedFrames() throws Exception {
        player.registerProject("t", project(frame(0, 100, "Head", dot(0, 50), ""), frame(200, 100, "Head", dot(1, 60), "")));
        // Starting at 150 ms skips the frame that ended at 100 ms and waits for the one starting
        // at 200. By about 240 ms, after the 90 ms sleep, motor 1 shows 60.
        player.submitRegisteredWithTime("t", 150);
        assertArrayEquals(new byte[20], player.getPositionStatus(PositionType.Head));
        assertTrue(player.isPlaying("t"));
        Thread.sleep(90);
        assertArrayEquals(motors(1, 60), player.getPositionStatus(PositionType.Head));
    }

    @Test
    public void aProjectThatDoesNotParseRegistersNothing() {
        // Truncated JSON leaves no registration, and submitting that name afterwards starts
        // nothing.
        player.registerProject("bad", "{\"frames\":[{\"position\":");
        assertFalse(player.isRegistered("bad"));
        player.submitRegistered("bad");
        assertFalse(player.isAnythingPlaying());
    }
}
