/*
 * Immutable snapshot of a polling loop: whether it runs or is paused, the current interval, a
 * pause count and a generation number, with value equality over all five fields.
 */
package app.channel;

public final class PollingStatus {

    public final long currentInterval;

    public final long generation;

    public final boolean isPaused;

    public final boolean isRunning;

    public final int pauseCount;

    public PollingStatus(boolean isRunning, boolean isPaused, long currentInterval, int pauseCount, long generation) {
        this.isRunning = isRunning;
        this.isPaused = isPaused;
        this.currentInterval = currentInterval;
        this.pauseCount = pauseCount;
        this.generation = generation;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PollingStatus)) return false;
        PollingStatus pollingStatus = (PollingStatus) obj;
        // Two snapshots are equal only when all five fields match, so a differing generation alone
        // makes them unequal.
        return this.isRunning == pollingStatus.isRunning && this.isPaused == pollingStatus.isPaused && this.currentInterval == pollingStatus.currentInterval && this.pauseCount == pollingStatus.pauseCount && this.generation == pollingStatus.generation;
    }

    public final int hashCode() {
        // Folds the fields with multiplier 31 in the order isRunning, isPaused, currentInterval,
        // pauseCount, generation, matching equals; for example running, not paused and all numbers
        // 0 gives (1231*31+1237)*31*961 = 1173705818.
        int partial = (Boolean.hashCode(this.isRunning) * 31 + Boolean.hashCode(this.isPaused)) * 31;
        return Long.hashCode(this.generation) + ((partial + Long.hashCode(this.currentInterval)) * 31 + this.pauseCount) * 31;
    }

    public final String toString() {
        StringBuilder sb2 = new StringBuilder("PollingStatus(isRunning=");
        sb2.append(this.isRunning);
        sb2.append(", isPaused=");
        sb2.append(this.isPaused);
        sb2.append(", currentInterval=");
        sb2.append(this.currentInterval).append(", pauseCount=").append(this.pauseCount);
        return sb2.append(", generation=").append(this.generation).append(")").toString();
    }
}
