package com.evribex.commons.model;

/**
 * A point on a position's motor grid, x and y from 0 to 1, played at an intensity of 0 to 100.
 */
public class PathPoint {
    private float x;
    private float y;
    private int intensity;

    public PathPoint(float x, float y, int intensity) {
        this.x = x;
        this.y = y;
        this.intensity = intensity;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getIntensity() {
        return intensity;
    }
}
