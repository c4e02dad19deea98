package com.evribex.commons.model;

/**
 * Where a device plays. The ordinal is the number SimpleEvribexDevice.stringToPosition gives;
 * VestFront and VestBack are the two halves of the Vest.
 */
public enum PositionType {
    Vest, ForearmL, ForearmR, Head, HandL, HandR, FootL, FootR, GloveL, GloveR,
    VestFront, VestBack
}
