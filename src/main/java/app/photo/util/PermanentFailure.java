package app.photo.util;

/**
 * Retry outcome with a code; equal codes make equal values, and the code itself is the hash.
 */
public final class PermanentFailure implements RetryPolicy {
    public final int code;

    public PermanentFailure(int code) {
        this.code = code;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PermanentFailure)) {
            return false;
        }
        PermanentFailure permanentFailure = (PermanentFailure) obj;
        return this.code == permanentFailure.code;
    }

    public final int hashCode() {
        return this.code;
    }

    public final String toString() {
        return "Permanent(code=" + this.code + ")";
    }
}
