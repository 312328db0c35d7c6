/*
 * Startup coroutines: one loads the metadata cache from disk, and the other forwards each
 * connection state to the activity.
 */
package app.transfer3

import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

suspend fun loadMetadataCache(activity: TransferActivity) {
    try {
        // The disk read runs on the IO dispatcher, stats are read on the caller's context, and any
        // failure is only logged.
        withContext(Dispatchers.IO) {
            activity.metadataCacheManager.loadFromDisk()
        }
        val stats = activity.metadataCacheManager.getCacheStats()
        FileLogger.i("TransferActivity", "✅ 元数据缓存加载完成: ${stats.memoryCacheSize}/5000 条")
    } catch (e: Exception) {
        FileLogger.e("TransferActivity", "元数据缓存加载失败", e)
    }
}

suspend fun observeCameraConnection(activity: TransferActivity) {
    // collectLatest cancels a handler that is still suspended when a newer state arrives.
    activity.cameraService.connectionStateFlow.collectLatest { state ->
        activity.handleConnectionState(state)
    }
}
