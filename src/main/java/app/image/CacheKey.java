/*
 * Holds a flow collector together with a semaphore created with the given permit count.
 */
package app.image;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.sync.Semaphore;
import kotlinx.coroutines.sync.SemaphoreKt;

public final class CacheKey {
    public final FlowCollector source;
    public final Semaphore key;

    public CacheKey(int permits, FlowCollector source) {
        this.source = source;
        this.key = SemaphoreKt.Semaphore(permits, 0);
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof CacheKey;
    }

    @Override
    public final int hashCode() {
        return CacheKey.class.hashCode();
    }
}
