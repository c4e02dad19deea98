/*
 * One-method listener, with no arguments, told that discovery happened.
 */
package com.evribex.ble;

public interface DiscoverCallback {
    void onDiscovered();
}
