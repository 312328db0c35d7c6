/*
 * Holds two coroutine bodies tied to one TransferActivity. One loop flushes the activity's
 * metadata cache to disk on the IO dispatcher and logs its entry count. A connection-status
 * handler runs two delayed processor-stall checks.
 */
package app.transfer3

import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class MetadataSaveCoroutine(
    private val activity: TransferActivity
) {
    // Saves the metadata cache every five minutes while the scope is active.
    suspend fun saveMetadataLoop(scope: CoroutineScope) {
        while (scope.isActive) {
            // The wait comes before each save, so nothing is written until five minutes have
            // passed.
            delay(300000)
            try {
                val stats = activity.metadataCacheManager.let {
                    withContext(Dispatchers.IO) {
                        it.saveToDisk()
                    }
                    // Stats are read on the caller's dispatcher once the IO write has finished.
                    it.getCacheStats()
                }
                FileLogger.d("TransferActivity", "定时保存元数据缓存: ${stats.memoryCacheSize} 条")
            } catch (e: Exception) {
                FileLogger.e("TransferActivity", "定时保存元数据缓存失败", e)
            }
        }
    }

    suspend fun onConnectionStatus(status: String) {
        // Any status other than this exact string returns at once.
        if (status != "已连接") return
        delay(3000)
        // The second check, 30 seconds later, runs only if this first check returns true.
        if (!TransferActivity.checkProcessorStalled(activity, status, "t3s")) return
        delay(30000)
        TransferActivity.checkProcessorStalled(activity, status, "t33s")
    }
}
