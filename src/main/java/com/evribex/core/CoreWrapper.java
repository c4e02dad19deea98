/*
 * Keeps the registered projects as parsed frames and the active requests as timed Playing lists,
 * in two string-keyed maps guarded by the instance lock. Each submit turns frames or arrays into
 * 20-slot intensity arrays, stamps them with clock times and replaces whatever its key held.
 * Nothing is scheduled: isPlaying and getPositionStatus compare startAt and endAt with
 * System.currentTimeMillis when they are called. Ended entries leave the map only through a polled
 * checkHaptics, or through turnOff, turnOffAll and start.
 */
package com.evribex.core;

import android.util.Log;

import com.evribex.commons.model.PositionType;
import com.evribex.commons.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The in-process player core. Projects are registered as JSON frames; each submit starts, or
 * restarts, a request under its key on the real clock. Every position has 20 motors in 4 columns
 * by 5 rows (motor = row * 4 + column), intensities 0 to 100.
 */
public class CoreWrapper {
    public static final String TAG = LogUtils.makeLogTag(CoreWrapper.class);

    /**
     * COLUMNS * ROWS must equal MOTORS (4 * 5 = 20), or nearestMotor's row * COLUMNS + column
     * could index past the 20-slot arrays.
     */
    private static final int MOTORS = 20;
    private static final int COLUMNS = 4;
    private static final int ROWS = 5;
    private static final int MAX_INTENSITY = 100;

    /**
     * One frame of a project: dots as {index, intensity}, path points as {x, y, intensity}.
     */
    private static class Frame {
        int startTime;
        int durationMillis;
        /**
         * Kept as text and never checked against PositionType, so an unknown name only ever
         * matches a query for that same text.
         */
        String position;
        /**
         * Raw JSON values; clamping to 0..100 and range checks happen only when light writes them.
         */
        List<int[]> dots = new ArrayList<>();
        List<float[]> paths = new ArrayList<>();
    }

    /**
     * What plays: one position's motors from startAt until endAt, in clock milliseconds.
     */
    private static class Playing {
        String position;
        /**
         * Always MOTORS long, since every submit builds it through motorsOf, render or a new
         * int[MOTORS].
         */
        int[] motors;
        long startAt;
        long endAt;

        Playing(String position, int[] motors, long startAt, long endAt) {
            this.position = position;
            this.motors = motors;
            this.startAt = startAt;
            this.endAt = endAt;
        }
    }

    private final Map<String, List<Frame>> projects = new HashMap<>();
    /**
     * A key holds one list, and each submit replaces that list whole, so a key never plays two
     * submissions at once.
     */
    private final Map<String, List<Playing>> requests = new HashMap<>();

    /**
     * Starts the core with nothing playing.
     */
    public synchronized void start() {
        requests.clear();
    }

    public synchronized void registerProject(String key, String json) {
        List<Frame> frames = parseProject(json);
        // A project that fails to parse leaves any earlier project under the key in place.
        if (frames != null) {
            projects.put(key, frames);
        }
    }

    /**
     * Keeps the project mirrored left to right: positions ending in L and R swap; on the others
     * path x becomes 1 - x and a dot's column c becomes 3 - c.
     */
    public synchronized void registerProjectReflected(String key, String json) {
        List<Frame> frames = parseProject(json);
        if (frames == null) {
            return;
        }
        // Mutates the freshly parsed frames, so the JSON text is untouched. On Head a path x of
        // 0.25 becomes 0.75, while a HandL frame just becomes HandR with its motors as they were.
        for (Frame frame : frames) {
            // VestFront and VestBack end in neither letter, so the two vest halves are mirrored in
            // place rather than swapped.
            if (frame.position.endsWith("L")) {
                frame.position = frame.position.substring(0, frame.position.length() - 1) + "R";
            } else if (frame.position.endsWith("R")) {
                frame.position = frame.position.substring(0, frame.position.length() - 1) + "L";
            } else {
                for (float[] path : frame.paths) {
                    path[0] = 1 - path[0];
                }
                for (int[] dot : frame.dots) {
                    // Division and remainder split the index into row and column: index 14 is row
                    // 3, column 2, and becomes 3 * 4 + (3 - 2) = 13.
                    int row = dot[0] / COLUMNS;
                    dot[0] = row * COLUMNS + (COLUMNS - 1 - dot[0] % COLUMNS);
                }
            }
        }
        projects.put(key, frames);
    }

    public synchronized boolean isRegistered(String key) {
        return projects.containsKey(key);
    }

    /**
     * Plays project altKey under request key, scaled by the options. An unregistered altKey plays
     * nothing.
     */
    public synchronized void submitRegisteredWithOption(String key, String altKey, float intensity, float duration,
                                                        float offsetAngleX, float offsetY) {
        // altKey names the project and key names the request, so one project can play under
        // several keys side by side.
        List<Frame> frames = projects.get(altKey);
        if (frames == null) {
            Log.w(TAG, "submitRegisteredWithOption: not registered " + altKey);
            return;
        }
        long now = System.currentTimeMillis();
        List<Playing> playing = new ArrayList<>();
        for (Frame frame : frames) {
            // duration scales the offset and the length alike: a frame at 200 ms lasting 100 ms,
            // with duration 1.5, plays from now + 300 to now + 450. The long casts truncate
            // fractions.
            long startAt = now + (long) (frame.startTime * duration);
            long endAt = startAt + (long) (frame.durationMillis * duration);
            // A fresh map for each frame, since paths can land on the other vest half; one frame
            // then yields entries for two positions.
            Map<String, int[]> motors = new HashMap<>();
            // Created before any point lands, so the frame's own position always gets an entry,
            // all zeros if every path moved to the other half.
            int[] own = motorsOf(motors, frame.position);
            for (int[] dot : frame.dots) {
                // Dots keep their index and only their intensity scales; the offsets apply to
                // paths alone.
                light(own, dot[0], scale(dot[1], intensity));
            }
            for (float[] path : frame.paths) {
                String position = frame.position;
                float x = path[0];
                float y = path[1] + offsetY;
                if (isVestSide(position)) {
                    // The vest halves form one 360-degree ring, with front at 0 to 180, back at
                    // 180 to 360, and x spanning one half. VestFront x 0.5 with offsetAngleX 120
                    // gives 0 + 90 + 120 = 210, so the point goes to VestBack with x = 30 / 180,
                    // about 0.17.
                    float angle = (position.equals(PositionType.VestFront.name()) ? 0 : 180) + x * 180 + offsetAngleX;
                    // Java's % keeps the sign, so adding 360 before a second % folds negatives in:
                    // -30 gives 330.
                    angle = ((angle % 360) + 360) % 360;
                    position = angle < 180 ? PositionType.VestFront.name() : PositionType.VestBack.name();
                    x = (angle < 180 ? angle : angle - 180) / 180;
                }
                // Points pushed off the grid by offsetY are dropped, not clamped to the edge as
                // nearestMotor alone would do.
                if (x < 0 || x > 1 || y < 0 || y > 1) {
                    continue;
                }
                light(motorsOf(motors, position), nearestMotor(x, y), scale((int) path[2], intensity));
            }
            for (Map.Entry<String, int[]> entry : motors.entrySet()) {
                playing.add(new Playing(entry.getKey(), entry.getValue(), startAt, endAt));
            }
        }
        requests.put(key, playing);
    }

    /**
     * Plays project key from startTime milliseconds into it.
     */
    public synchronized void submitRegisteredWithTime(String key, int startTime) {
        List<Frame> frames = projects.get(key);
        if (frames == null) {
            Log.w(TAG, "submitRegisteredWithTime: not registered " + key);
            return;
        }
        long now = System.currentTimeMillis();
        List<Playing> playing = new ArrayList<>();
        for (Frame frame : frames) {
            // Frames over by startTime are skipped: with startTime 500, a frame at 300 lasting 200
            // ends exactly at 500 and is dropped.
            if (frame.startTime + frame.durationMillis <= startTime) {
                continue;
            }
            // A frame already under way starts in the past and plays only its remainder: startTime
            // 500 and a frame at 400 lasting 300 give startAt now - 100 and endAt now + 200.
            long startAt = now + frame.startTime - startTime;
            // No scaling, offsets or vest wrap here; render draws every point onto the frame's own
            // position.
            playing.add(new Playing(frame.position, render(frame), startAt, startAt + frame.durationMillis));
        }
        requests.put(key, playing);
    }

    /**
     * Plays intensities[i] on motor i for the duration.
     */
    public synchronized void submitDotArray(String key, String position, int[] intensities, int durationMillis) {
        int[] motors = new int[MOTORS];
        // Entries past the 20th are ignored, and a shorter array leaves the remaining motors at 0.
        for (int i = 0; i < MOTORS && i < intensities.length; i++) {
            light(motors, i, intensities[i]);
        }
        play(key, position, motors, durationMillis);
    }

    /**
     * Lights, for each point, the motor nearest to (x, y) with its intensity.
     */
    public synchronized void submitPathArray(String key, String position, float[] x, float[] y, int[] intensities,
                                             int durationMillis) {
        int[] motors = new int[MOTORS];
        // Loops over intensities.length, so x and y must be at least that long or an
        // ArrayIndexOutOfBoundsException escapes. Two points nearest the same motor keep the
        // larger intensity.
        for (int i = 0; i < intensities.length; i++) {
            light(motors, nearestMotor(x[i], y[i]), intensities[i]);
        }
        play(key, position, motors, durationMillis);
    }

    public synchronized void turnOff(String key) {
        requests.remove(key);
    }

    public synchronized void turnOffAll() {
        requests.clear();
    }

    public synchronized boolean isPlaying(String key) {
        List<Playing> playing = requests.get(key);
        if (playing == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (Playing p : playing) {
            // An entry whose start lies ahead also counts, since only endAt is compared.
            if (p.endAt > now) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isAnythingPlaying() {
        for (String key : requests.keySet()) {
            // isPlaying re-enters the same monitor, which Java allows, so the lock is held for the
            // whole scan.
            if (isPlaying(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops what has ended; true while anything still plays.
     */
    public synchronized boolean checkHaptics() {
        long now = System.currentTimeMillis();
        Iterator<List<Playing>> it = requests.values().iterator();
        while (it.hasNext()) {
            List<Playing> playing = it.next();
            Iterator<Playing> frames = playing.iterator();
            while (frames.hasNext()) {
                // Entries yet to start stay, because their endAt lies ahead. Removing through the
                // iterators avoids a ConcurrentModificationException.
                if (frames.next().endAt <= now) {
                    frames.remove();
                }
            }
            // Emptied keys go too, so isPlaying then answers false through its null check.
            if (playing.isEmpty()) {
                it.remove();
            }
        }
        // Also true when every remaining entry has yet to start.
        return !requests.isEmpty();
    }

    /**
     * Per motor the highest intensity among the position's frames playing now. "Vest" gives 40
     * bytes, VestFront's then VestBack's; an unknown position gives 20 zeros.
     */
    public synchronized byte[] getPositionStatus(String position) {
        // Entries stored under the plain name Vest are not read on this path; only the two halves
        // are consulted, through re-entrant recursive calls.
        if (PositionType.Vest.name().equals(position)) {
            byte[] vest = new byte[MOTORS * 2];
            System.arraycopy(getPositionStatus(PositionType.VestFront.name()), 0, vest, 0, MOTORS);
            System.arraycopy(getPositionStatus(PositionType.VestBack.name()), 0, vest, MOTORS, MOTORS);
            return vest;
        }
        byte[] status = new byte[MOTORS];
        long now = System.currentTimeMillis();
        for (List<Playing> playing : requests.values()) {
            for (Playing p : playing) {
                // Only entries active at this instant count; one not yet started, or ended but not
                // yet pruned by checkHaptics, adds nothing.
                if (p.position.equals(position) && p.startAt <= now && now < p.endAt) {
                    for (int i = 0; i < MOTORS; i++) {
                        // Overlapping requests merge by maximum, not by sum. Every value fits a
                        // byte because light caps it at 100.
                        status[i] = (byte) Math.max(status[i], p.motors[i]);
                    }
                }
            }
        }
        return status;
    }

    /**
     * One entry starting now. A durationMillis of 0 or less makes it end at once, so isPlaying is
     * false immediately.
     */
    private void play(String key, String position, int[] motors, int durationMillis) {
        long now = System.currentTimeMillis();
        List<Playing> playing = new ArrayList<>();
        playing.add(new Playing(position, motors, now, now + durationMillis));
        requests.put(key, playing);
    }

    private static int[] render(Frame frame) {
        int[] motors = new int[MOTORS];
        for (int[] dot : frame.dots) {
            light(motors, dot[0], dot[1]);
        }
        for (float[] path : frame.paths) {
            light(motors, nearestMotor(path[0], path[1]), (int) path[2]);
        }
        return motors;
    }

    private static int[] motorsOf(Map<String, int[]> motors, String position) {
        int[] m = motors.get(position);
        if (m == null) {
            m = new int[MOTORS];
            motors.put(position, m);
        }
        return m;
    }

    /**
     * Indexes outside 0..19 are ignored. Intensity is clamped to 0..100 and merged by maximum, so
     * a weaker later point never dims a motor, and lighting 120 stores 100.
     */
    private static void light(int[] motors, int index, int intensity) {
        if (index >= 0 && index < MOTORS) {
            motors[index] = Math.max(motors[index], Math.max(0, Math.min(MAX_INTENSITY, intensity)));
        }
    }

    /**
     * Rounds, then caps at 100 with no floor here: 70 * 1.5 = 105 gives 100. A negative factor
     * gives a negative value, which light then clamps to 0.
     */
    private static int scale(int intensity, float factor) {
        return Math.min(MAX_INTENSITY, Math.round(intensity * factor));
    }

    private static boolean isVestSide(String position) {
        return position.equals(PositionType.VestFront.name()) || position.equals(PositionType.VestBack.name());
    }

    /**
     * x runs across the 4 columns and y down the 5 rows, both from 0 to 1.
     */
    private static int nearestMotor(float x, float y) {
        // Clamps, then rounds to the nearest column and row: x 0.4 gives round(1.2) = 1 and y 0.9
        // gives round(3.6) = 4, so the motor is 4 * 4 + 1 = 17.
        int column = Math.round(Math.max(0, Math.min(1, x)) * (COLUMNS - 1));
        int row = Math.round(Math.max(0, Math.min(1, y)) * (ROWS - 1));
        return row * COLUMNS + column;
    }

    /**
     * Null when the text doesn't parse.
     */
    private static List<Frame> parseProject(String json) {
        try {
            // Expects an object with a frames array. Each frame must have durationMillis and
            // position, while startTime, dotPoints and pathPoints may be absent.
            JSONArray array = new JSONObject(json).getJSONArray("frames");
            List<Frame> frames = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Frame frame = new Frame();
                frame.startTime = object.optInt("startTime", 0);
                frame.durationMillis = object.getInt("durationMillis");
                frame.position = object.getString("position");
                JSONArray dots = object.optJSONArray("dotPoints");
                for (int j = 0; dots != null && j < dots.length(); j++) {
                    JSONObject dot = dots.getJSONObject(j);
                    frame.dots.add(new int[]{dot.getInt("index"), dot.getInt("intensity")});
                }
                JSONArray paths = object.optJSONArray("pathPoints");
                for (int j = 0; paths != null && j < paths.length(); j++) {
                    JSONObject path = paths.getJSONObject(j);
                    frame.paths.add(new float[]{(float) path.getDouble("x"), (float) path.getDouble("y"), path.getInt("intensity")});
                }
                frames.add(frame);
            }
            return frames;
        } catch (Exception e) {
            // Any failure, such as one frame missing a required field, discards the whole project,
            // not just that frame.
            Log.w(TAG, "project not registered: " + e.getMessage());
            return null;
        }
    }
}
