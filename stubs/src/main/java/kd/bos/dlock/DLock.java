// Stand-in of the platform's distributed lock: an entry in the host's in-memory lock table.
package kd.bos.dlock;

import standin.HostState;

public class DLock implements AutoCloseable {
    private final String key;
    private boolean held;

    private DLock(String key) {
        this.key = "dlock:" + key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock(long waitMillis) {
        held = HostState.LOCKS.putIfAbsent(key, Thread.currentThread().getName()) == null;
        return held;
    }

    @Override
    public void close() {
        if (held) {
            HostState.LOCKS.remove(key);
            held = false;
        }
    }
}
