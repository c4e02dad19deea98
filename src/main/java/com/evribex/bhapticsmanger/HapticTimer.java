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
    private boolean startedDuringCheck = false;

    public HapticTimer(Callback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing while the timer already runs.
     */
    public synchronized void start() {
        startedDuringCheck = true;
        if (thread != null) {
            return;
        }
        thread = new Thread("HapticTimer") {
            @Override
            public void run() {
                while (beginCheck(this)) {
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
     * Ends the timer after its current check, unless start() was called during that check: a
     * command given while the check found nothing playing still gets its checks.
     */
    public synchronized void stop() {
        if (!startedDuringCheck) {
            thread = null;
        }
    }

    private synchronized boolean beginCheck(Thread t) {
        startedDuringCheck = false;
        return thread == t;
    }
}
