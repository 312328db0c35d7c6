/*
 * Keeps EXIF data per path in a concurrent map, next to a lock-guarded list of pending paths.
 * stop() logs the cached count, then empties both.
 */
package app.photo.cache

import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

class ExifDataCache(
    private val scope: CoroutineScope
) {

    private val cache = ConcurrentHashMap<String, CachedExifData>()
    private val pendingPaths = ArrayList<String>()
    private val lock = Any()

    /**
     * 停止预缓存并清空已缓存的EXIF数据。
     */
    fun stop() {
        FileLogger.i("ExifDataCache", "停止EXIF预缓存, 已缓存: ${cache.size}")
        cache.clear()
        // The plain ArrayList needs the lock, unlike the concurrent map.
        synchronized(lock) {
            pendingPaths.clear()
        }
        FileLogger.i("ExifDataCache", "清空EXIF缓存")
    }
}
