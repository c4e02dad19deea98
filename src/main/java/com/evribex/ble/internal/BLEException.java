/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.evribex.ble.internal;

public class BLEException extends RuntimeException {
    public BLEException(String message) {
        super(message);
    }
}
