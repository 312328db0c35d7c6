/*
 * Immutable value pairing a long source generation with a map of offsets keyed by storage;
 * equality and hashing both use both fields.
 */
package app.camera2;

import java.util.Map;

public final class CameraPageCursor {
    public final long sourceGeneration;
    public final Map offsetsByStorage;

    public CameraPageCursor(long sourceGeneration, Map offsetsByStorage) {
        this.sourceGeneration = sourceGeneration;
        this.offsetsByStorage = offsetsByStorage;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof CameraPageCursor) {
            CameraPageCursor other = (CameraPageCursor) o;
            long generation = other.sourceGeneration;
            Map offsets = other.offsetsByStorage;
            // Map equality compares entries, so two cursors holding different map instances with
            // the same offsets are equal.
            return this.sourceGeneration == generation && this.offsetsByStorage.equals(offsets);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = Long.hashCode(this.sourceGeneration);
        // The hash is (map hash + 31 * generation hash) * 31; for example a generation hash of 1
        // and a map hash of 0 give (0 + 31) * 31 = 961.
        return (this.offsetsByStorage.hashCode() + (hash * 31)) * 31;
    }

    @Override
    public final String toString() {
        // The text always ends with opaqueToken=null, which matches no field of this class.
        return "CameraPageCursor(sourceGeneration=" + this.sourceGeneration + ", offsetsByStorage=" + this.offsetsByStorage + ", opaqueToken=null)";
    }
}
