package app.photo.util;

public final class BaselineTimer {
    public volatile long baseline;
    public volatile Long cachedTick;
    public volatile Long pendingTick;
    public long lastSeen;
    public volatile long generation;
    /**
     * Clamped at zero: with baseline 100, tick 250 gives 150 and tick 90 gives 0.
     */
    public long remainingUntil(long tick) {
        long diff = tick - this.baseline;
        if (diff < 0) {
            return 0;
        }
        return diff;
    }
    public void resetBaseline(long tick) {
        this.baseline = tick;
        this.pendingTick = null;
        // Each reset raises generation by one.
        this.generation += 1;
    }
}
