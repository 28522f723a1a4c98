/*
 * Wraps the androidx SimplePool so that acquire and release each run while holding the pool's own
 * lock object. This keeps concurrent callers from interleaving on the pool's internal array.
 */
package app.util;

import androidx.core.util.Pools;

public final class SynchronizedPool extends Pools.SimplePool<Object> {
    public final Object lock;

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
        lock = new Object();
    }

    @Override
    public final Object acquire() {
        Object instance;
        synchronized (lock) {
            instance = super.acquire();
        }
        return instance;
    }

    @Override
    public final boolean release(Object instance) {
        boolean released;
        synchronized (lock) {
            released = super.release(instance);
        }
        return released;
    }
}
