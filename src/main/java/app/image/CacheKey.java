package app.image;

/**
 * Every CacheKey equals every other one, so a hashed collection keeps at most one.
 */
public final class CacheKey {
    public final FlowCollector source;
    public final o6.i key;

    public CacheKey(int permits, FlowCollector source) {
        this.source = source;
        int ignored = o6.j.a;
        this.key = new o6.i(permits);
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
