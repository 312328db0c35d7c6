/*
 * Starts a load of more photos from a map of cached handles. It resets the session's failure
 * counter and current-handle marker, then builds a progress map. It then runs
 * LoadMorePhotosTask.load through two nested pauseSession calls on the camera service, the outer
 * one with reopenInParallel false and the inner one with true. The task receives the cache, start
 * page, storage id, start time, scope and progress map.
 */
package app.camera3

import kotlinx.coroutines.CoroutineScope

/**
 * 加载缓存的对象句柄
 * Load cached handles
 */
internal class CachedHandleLoadStart(
    private val session: StorageLoadingUseCase,
    private val handles: Map<Int, List<Int>>,
    private val startPage: Int,
    private val storageId: Int,
    private val scope: CoroutineScope
) {
    suspend fun load(): Any? {
        val startTime = System.currentTimeMillis()
        session.handleFailures = 0 // Reset handle failure count
        session.currentHandle = -1 // Reset cached handle marker

        // Counts every handle across all map entries; for example, lists of sizes 3 and 5 give 8,
        // and an empty map gives 0.
        val totalHandles = handles.values.sumOf { it.size }
        val progress = linkedMapOf<String, Any?>(
            "totalHandles" to totalHandles,
            "failedHandles" to 0,
            "permanentErrorCount" to 0
        )

        return session.cameraService.pauseSession(
            reason = "load_more_cached_handles",
            reopenInParallel = false
        ) {
            session.cameraService.pauseSession(
                reason = "load_more_cached_handles",
                reopenInParallel = true,
                task = LoadMorePhotosTask(
                    startPage = startPage,
                    storageId = storageId,
                    startTime = startTime,
                    scope = scope,
                    extras = progress,
                    cache = handles,
                    loader = session
                )::load
            )
        }
    }
}
