/*
 * One-method listener, with no arguments, told that a descriptor write finished.
 */
package com.evribex.ble;

public interface DescriptorCallback {
    void onWriteDescriptor();
}
