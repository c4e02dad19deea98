/*
 * The one-method listener that setStatusChangeCallback takes; it carries no details.
 */
package com.evribex.bhapticsmanger;

public interface HapticPlayerCallback {
    void onChange();
}
