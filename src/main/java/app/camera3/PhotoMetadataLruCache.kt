/*
 * An LruCache from Long keys to photo metadata that logs each entry dropped for lack of space;
 * with no sizeOf override, maxSize counts entries.
 */
package app.camera3

import android.util.LruCache
import com.example.paimalink.util.FileLogger

/**
 * LRU 缓存自动清理监听
 */
class PhotoMetadataLruCache(maxSize: Int) : LruCache<Long, CachedPhotoMetadata>(maxSize) {
    override fun entryRemoved(
        evicted: Boolean,
        key: Long,
        oldValue: CachedPhotoMetadata,
        newValue: CachedPhotoMetadata?
    ) {
        // LruCache also calls entryRemoved for remove() and for put() replacements with evicted
        // false, so only capacity evictions are logged.
        if (evicted) {
            FileLogger.d("PhotoMetadataCacheManager",
                "LRU 缓存回收: key=$key, filename=${oldValue.filename}")
        }
    }
}
