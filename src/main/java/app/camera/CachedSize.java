/*
 * Immutable value holding a byte size together with the wall-clock millisecond at which the
 * instance was built; equals, hashCode and toString all use both fields.
 */
package app.camera;

import app.callback.ComposeHelpers;

public final class CachedSize {
    public final long cachedAt;
    public final long sizeBytes;

    public CachedSize(long sizeBytes) {
        // The time is read once, in the constructor, so two instances of the same size made in
        // different milliseconds are not equal.
        long currentTimeMillis = System.currentTimeMillis();
        this.sizeBytes = sizeBytes;
        this.cachedAt = currentTimeMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CachedSize)) {
            return false;
        }
        CachedSize cachedSize = (CachedSize) obj;
        return this.sizeBytes == cachedSize.sizeBytes && this.cachedAt == cachedSize.cachedAt;
    }

    @Override
    public final int hashCode() {
        // For sizeBytes 2 and cachedAt 0 the hash is 2 * 31 + 0 = 62.
        int hash = Long.hashCode(this.sizeBytes) * 31;
        return Long.hashCode(this.cachedAt) + hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("CachedObjectSize(sizeBytes=");
        sb.append(this.sizeBytes);
        sb.append(", cachedAt=");
        // cachedAt, the closing parenthesis and the builder go to ComposeHelpers.appendAndBuild,
        // whose result is returned as the text.
        return ComposeHelpers.appendAndBuild(this.cachedAt, ")", sb);
    }
}
