/*
 * EnhancedCrashHandler extensions: one scans the cache directory for retry files; the other drains
 * the retry queue every minute forever.
 */
package app.photo.util

/**
 * 扫描缓存目录。
 */
suspend fun EnhancedCrashHandler.scanCacheDirectory() {
    scanRetryDirectory(context.cacheDir)
}

/**
 * 每 60s 处理一次重试队列。
 */
suspend fun EnhancedCrashHandler.drainRetryLoop() {
    // The first drain runs only after a full minute.
    kotlinx.coroutines.delay(60_000L)
    while (true) {
        drainRetryQueue()
        kotlinx.coroutines.delay(60_000L)
    }
}
