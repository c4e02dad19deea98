/*
 * Part of the stand-in for the headset runtime's native library (stubs/native/QiyuXRCore.c):
 * keeps each line the native stand-in prints, in order, for tests and the start to read.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public final class QiyuXRCore {
    private static final List<String> calls = new ArrayList<>();

    private QiyuXRCore() {
    }

    static synchronized void record(String line) {
        calls.add(line);
    }

    /** Lines printed since the last call, oldest first. */
    public static synchronized List<String> takeCalls() {
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }
}
