/*
 * Maps the bind state codes 0 to 3 to log text; any other code, negative or larger, gives
 * "unknown".
 */
package com.evribex.service;

/**
 * The bind states EvribexServiceClient reports.
 */
public class StateConstants {
    public static String stateToDesc(int state) {
        switch (state) {
            case 0:
                return "connected";
            case 1:
                return "binding";
            case 2:
                return "disconnected";
            case 3:
                return "bind refused";
            default:
                return "unknown";
        }
    }
}
