package app.scheduler;

import app.codec.CodecKey;
import app.render.PipelineHelper;

import java.util.HashMap;

public final class SchedulerConfig {
    public final PipelineHelper clock;
    public final HashMap values;
    public SchedulerConfig(PipelineHelper clock, HashMap values) {
        this.clock = clock;
        this.values = values;
    }
    // Exponential backoff per attempt, at least the time left until the instant, capped by the configured maximum.
    public long computeDelay(CodecKey key, long instant, int attempt) {
        long now = clock.now();
        long elapsed = instant - now;
        // The key must be present in values, or this throws a NullPointerException.
        ConfigValue cv = (ConfigValue) this.values.get(key);
        long baseDelta = cv.delta;
        long d = baseDelta > 1 ? baseDelta : 2;
        double ln10000d = Math.log(10000.0d);
        // For attempt 1 the log is of zero, so factor becomes 1 and backoff equals delta. Attempt
        // 0 gives NaN and a backoff of 0.
        double logd = Math.log((attempt - 1) * d);
        double factor = Math.max(1.0d, ln10000d / logd);
        // With delta 1000 and attempt 3: 9 * 1000 * (9.2103 / 7.6009) is about 10905.
        long backoff = (long) (Math.pow((double) 3, attempt - 1) * baseDelta * factor);
        long maxd = Math.max(backoff, elapsed);
        long maxAllowed = cv.maxAllowedDelay;
        if (maxd <= maxAllowed) {
            return maxd;
        }
        return maxAllowed;
    }
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SchedulerConfig)) {
            return false;
        }
        SchedulerConfig other = (SchedulerConfig) obj;
        return this.clock.equals(other.clock) && this.values.equals(other.values);
    }

    public int hashCode() {
        return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
    }
    public String toString() {
        return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
    }
}
