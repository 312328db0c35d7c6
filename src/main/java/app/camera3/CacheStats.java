/*
 * Immutable snapshot of cache sizes with value equality over its four fields. The memory cache
 * limit of 5000 appears only as a constant in hashCode and toString.
 */
package app.camera3;

public final class CacheStats {
    public final int memoryCacheSize;
    public final int filenameIndexSize;
    public final long diskCacheSizeKb;
    public final int fingerprintCount;

    /**
     * The argument order differs from the field order: fingerprintCount comes third and
     * diskCacheSizeKb last, so callers must pass them in that order.
     */
    public CacheStats(int memoryCacheSize, int filenameIndexSize, int fingerprintCount, long diskCacheSizeKb) {
        this.memoryCacheSize = memoryCacheSize;
        this.filenameIndexSize = filenameIndexSize;
        this.diskCacheSizeKb = diskCacheSizeKb;
        this.fingerprintCount = fingerprintCount;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CacheStats)) return false;
        CacheStats that = (CacheStats) other;
        return memoryCacheSize == that.memoryCacheSize
                && filenameIndexSize == that.filenameIndexSize
                && diskCacheSizeKb == that.diskCacheSizeKb
                && fingerprintCount == that.fingerprintCount;
    }

    @Override
    public int hashCode() {
        // Folds the fields with the usual multiplier 31. The constant term adds the same amount to
        // every instance, so equal objects still get equal hashes.
        int result = Integer.hashCode(memoryCacheSize);
        // the memory cache max size is fixed at 5000
        result = 31 * result + Integer.hashCode(5000);
        result = 31 * result + Integer.hashCode(filenameIndexSize);
        result = 31 * result + Long.hashCode(diskCacheSizeKb);
        result = 31 * result + Integer.hashCode(fingerprintCount);
        return result;
    }

    @Override
    public String toString() {
        return "CacheStats(memoryCacheSize=" + memoryCacheSize + ", memoryCacheMaxSize=5000, filenameIndexSize=" + filenameIndexSize + ", diskCacheSizeKb=" + diskCacheSizeKb + ", fingerprintCount=" + fingerprintCount + ")";
    }
}
