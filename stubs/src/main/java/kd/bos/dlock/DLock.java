/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** A named lock shared by every thread of the process; the holder is recorded while it is held. */
public class DLock implements AutoCloseable {
    /**
     * In this stub every lock lives only in this process's memory, so a second process asking for
     * the same key never waits; the platform's DLock holds the key across processes.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<String, DLockInfo> HELD = new ConcurrentHashMap<>();

    private final String key;
    private final String description;
    private final ReentrantLock lock;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key, null);
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Who holds the lock of the key now, or null if nobody does. */
    public static DLockInfo getLockInfo(String key) {
        return HELD.get(key);
    }

    public DLock fastMode() {
        return this;
    }

    public void lock() {
        lock.lock();
        held();
    }

    public boolean tryLock() {
        return tryLock(0L);
    }

    public boolean tryLock(long waitMillis) {
        try {
            if (lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                held();
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void held() {
        HELD.put(key, new DLockInfo(key, description, Thread.currentThread().getName(), System.currentTimeMillis()));
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            if (lock.getHoldCount() == 1) {
                HELD.remove(key);
            }
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
