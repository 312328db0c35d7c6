/*
 * Suspend helpers. One runs checkResumable with a 3 s limit and turns failure into false. The
 * other clears the photo cache, then the upload record keys in prefs, then the upload queue
 * history, and returns the outcome as a ClearCacheResult.
 */
package app.photo.util

import app.mtp.importer.ClearCacheResult
import app.mtp.importer.PhotoManagementUseCase
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException

suspend fun isResumeProbeValid(outputPath: String, expectedSize: Int): Boolean {
    return try {
        // Gives false on a 3000 ms timeout or on any exception other than cancellation.
        withTimeoutOrNull(3000) { checkResumable(outputPath, expectedSize) } ?: false
    } catch (e: CancellationException) {
        // Outer cancellation is rethrown so the caller's coroutine still cancels. The timeout
        // inside withTimeoutOrNull yields null instead.
        throw e
    } catch (e: Exception) {
        false
    }
}

/**
 * 清除所有缓存
 */
suspend fun PhotoManagementUseCase.clearAllCaches(): ClearCacheResult = try {
    FileLogger.i("PhotoManagementUseCase", "开始清除所有缓存（线程安全）")
    
    // 1. 清除照片缓存
    val imagesCleared = photoCacheManager.clearAll()
    FileLogger.i("PhotoManagementUseCase", "清除缓存完成: 删除了 $imagesCleared 张照片")
    
    // 2. 清除上传记录
    val editor = uploadManager.prefs.edit()
    editor.remove("upload_records")
    editor.remove("upload_stats")
    // apply() writes the prefs asynchronously and does not report failure.
    editor.apply()
    FileLogger.i("PhotoManagementUseCase", "已清除上传记录")
    
    // 3. 清除上传队列历史
    clearUploadQueueHistory()
    
    ClearCacheResult(imagesCleared, "已清除 $imagesCleared 张照片缓存及打印记录")
} catch (e: Exception) {
    FileLogger.e("PhotoManagementUseCase", "清除缓存失败", e)
    // Any exception in any step returns a count of 0, even if photos were already deleted in step
    // 1.
    ClearCacheResult(0, "清除缓存失败: ${e.message}")
}
