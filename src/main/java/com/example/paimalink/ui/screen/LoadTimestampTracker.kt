/*
 * Reports a suspend load's result as a PhotoSyncState only if that id's counter in timestamps is
 * unchanged once the load ends.
 */
package com.example.paimalink.ui.screen

import app.camera.cache.PhotoSyncState

/** 时间戳追踪器：加载结束时时间戳未变化才回调结果 */
class LoadTimestampTracker {
    val timestamps = mutableMapOf<String, Long>()
    suspend fun runIfLatest(id: String, load: suspend () -> Boolean, onComplete: (PhotoSyncState) -> Unit) {
        val ts = timestamps[id] ?: 0L
        val success = load()
        // A missing id counts as 0 on both reads.
        if ((timestamps[id] ?: 0L) == ts) {
            onComplete(
                if (success) PhotoSyncState(isSynced = true, photoIdentifier = id)
                else PhotoSyncState(isLoading = false, photoIdentifier = id)
            )
        }
    }
}
