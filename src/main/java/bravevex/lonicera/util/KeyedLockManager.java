/*
 * Hands out one ReentrantLock per key, creating it on first lock and removing the entry once it is
 * released with no thread queued, so the map holds only keys in use. lock and unlock must be
 * paired on the same thread, and a null key is ignored by both.
 */
package bravevex.lonicera.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 给key加锁的锁管理，同一个key，同一时刻只有一个线程可以上锁，其他线程调用lock()时需要排队等候
 */
public class KeyedLockManager {
    private final Map<Object, ReentrantLock> locks = new HashMap<>();

    /**
     * 给key上锁
     */
    public final void lock(Object key) {
        if (key == null) {
            return;
        }

        ReentrantLock lock;

        while (true) {
            synchronized (locks) {
                lock = locks.get(key);
                if (lock == null) {
                    lock = new ReentrantLock();
                    locks.put(key, lock);
                }
            }

            // Blocking happens outside the map's monitor, so threads waiting on one key do not
            // stall lock and unlock calls for other keys.
            lock.lock();

            // A lock fetched just before its entry was dropped is no longer in the map; release it and look again.
            synchronized (locks) {
                if (locks.get(key) == lock) {
                    return;
                }
            }
            lock.unlock();
        }
    }

    /**
     * 给key解锁
     */
    public final void unlock(Object key) {
        if (key == null) {
            return;
        }

        synchronized (locks) {
            ReentrantLock lock = locks.get(key);
            // An unlock from a thread that does not hold the lock is ignored rather than throwing
            // IllegalMonitorStateException.
            if (lock == null || !lock.isHeldByCurrentThread()) {
                return;
            }

            lock.unlock();

            // A thread that locked the same key twice still holds it after the first unlock, so
            // the entry stays until its final unlock.
            if (lock.getQueueLength() == 0 && !lock.isHeldByCurrentThread()) {
                locks.remove(key);
            }
        }
    }
}
