package app.mtp.importer

import app.camera3.PhotoUploadManager
import app.camera3.UploadQueueManager
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger

/**
 * 照片管理用例
 */
class PhotoManagementUseCase(
    /**
     * 照片缓存管理器（用于缓存操作）
     */
    private val photoCacheManager: PhotoCacheManager,

    /**
     * 照片上传管理器
     */
    private val uploadManager: PhotoUploadManager,

    /**
     * 上传队列管理器（用于队列操作）
     */
    private val uploadQueueManager: UploadQueueManager
) {

    /**
     * 清除上传队列的历史记录
     */
    suspend fun clearUploadQueueHistory() {
        // The value returned by executeSafely is logged as the deleted task count; nothing is
        // returned to callers.
        uploadQueueManager.executeSafely { uploadQueueManager.clearHistory() }.also { deletedCount ->
            FileLogger.i("PhotoManagementUseCase", "已清除上传队列历史: $deletedCount 个任务")
        }
    }
}
