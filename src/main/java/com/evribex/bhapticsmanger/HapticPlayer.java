/*
 * Contract for playing haptics. Projects are registered by key as JSON and later played through
 * the submitRegistered variants. Dots and paths can also be submitted directly for a position and
 * a duration, either as model lists with a PositionType or as arrays with a position name. Turning
 * off and the playing checks work by key, and a single callback reports status changes.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PathPoint;
import com.evribex.commons.model.PositionType;

import java.util.List;

public interface HapticPlayer {
    void registerProject(String key, String jsonContent);

    void registerProjectReflected(String key, String jsonContent);

    void submitPath(String key, PositionType position, List<PathPoint> points, int durationMillis);

    void submitDot(String key, PositionType position, List<DotPoint> points, int durationMillis);

    void submitDot(String key, String position, int[] indexes, int[] intensity, int durationMillis);

    void submitPath(String key, String position, float[] x, float[] y, int[] intensity, int durationMillis);

    void submitRegistered(String key, String altKey, float intensity, float duration, float offsetAngleX, float offsetY);

    void submitRegisteredWithTime(String key, int startTime);

    byte[] getPositionStatus(PositionType position);

    void submitRegistered(String key);

    void turnOffAll();

    void turnOff(String key);

    boolean isRegistered(String key);

    boolean isPlaying(String key);

    boolean isAnythingPlaying();

    void setStatusChangeCallback(HapticPlayerCallback callback);
}
