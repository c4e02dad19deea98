package com.evribex.bhapticsmanger;

/**
 * Calls its callback every 20 ms on its own thread between start() and stop().
 */
public class HapticTimer {
    private static final long INTERVAL_MILLIS = 20;

    public interface Callback {
        void onCheck();
    }

    private final Callback callback;
    private Thread thread = null;

    public HapticTimer(Callback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing while the timer already runs.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread("HapticTimer") {
            @Override
            public void run() {
                while (isCurrent(this)) {
                    callback.onCheck();
                    try {
                        Thread.sleep(INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Safe from the callback itself: the running thread ends after its current check.
     */
    public synchronized void stop() {
        thread = null;
    }

    private synchronized boolean isCurrent(Thread t) {
        return thread == t;
    }
}
