package com.evribex.ble;

import java.util.HashSet;
import java.util.Set;

/**
 * One read or write in flight per device address.
 */
public class DeviceLockManager {
    private final Set<String> locked = new HashSet<>();

    /**
     * False while the address is already locked.
     */
    public synchronized boolean lock(String address) {
        return locked.add(address);
    }

    public synchronized void unlock(String address) {
        locked.remove(address);
    }

    public synchronized void unTrack(String address) {
        locked.remove(address);
    }

    public synchronized void dispose() {
        locked.clear();
    }
}
