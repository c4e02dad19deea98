package com.evribex.commons.model;

/**
 * One motor, by index, played at an intensity of 0 to 100.
 */
public class DotPoint {
    private int index;
    private int intensity;

    public DotPoint(int index, int intensity) {
        this.index = index;
        this.intensity = intensity;
    }

    public int getIndex() {
        return index;
    }

    public int getIntensity() {
        return intensity;
    }
}
