/*
 * Wraps cache and upload-queue managers behind suspend or blocking calls used by the photo
 * screens. It clears queue history, clears all caches, and deletes a single photo's cached file,
 * reporting the outcome as a DeleteResult instead of throwing.
 */
package app.mtp.importer

import app.camera.cache.GridPhotoItem
import app.camera.cache.cacheKey
import app.camera3.PhotoUploadManager
import app.photo.util.clearAllCaches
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
    internal val photoCacheManager: PhotoCacheManager,

    /**
     * 照片上传管理器
     */
    internal val uploadManager: PhotoUploadManager,

    /**
     * 上传队列管理器（用于队列操作）
     */
    private val uploadQueueManager: UploadQueueManager
) {

    /**
     * 清除上传队列的历史记录
     */
    suspend fun clearUploadQueueHistory() {
        // The value returned by executeSafely is logged as the number of tasks removed.
        uploadQueueManager.executeSafely { uploadQueueManager.clearHistory() }.also { deletedCount ->
            FileLogger.i("PhotoManagementUseCase", "已清除上传队列历史: $deletedCount 个任务")
        }
    }

    /** 清除照片缓存、上传记录与队列历史 */
    suspend fun clearCache(): ClearCacheResult = clearAllCaches()

    /**
     * 删除单张照片的本地缓存；返回删除的张数（未找到缓存文件为 0）
     */
    suspend fun deletePhoto(item: GridPhotoItem): Int = if (deleteBlocking(item, -1).success) 1 else 0

    /**
     * 删除照片的缓存文件。lastIndex 为 0（删除的是最后一张）时需要退出预览、返回主界面。
     */
    fun deleteBlocking(photo: GridPhotoItem, lastIndex: Int): DeleteResult = try {
        val key = photo.cacheKey()
        if (photoCacheManager.hasEntry(key)) {
            photoCacheManager.removeCachedFile(key)
            FileLogger.i("PhotoManagementUseCase", "删除照片成功: ${photo.filename}")
            // deletePhoto passes -1 here, so a deletion through it never asks to exit preview.
            val returnedToMain = lastIndex == 0
            DeleteResult(true, if (returnedToMain) "照片已删除，已返回主界面" else "照片已删除", returnedToMain)
        } else {
            FileLogger.w("PhotoManagementUseCase", "删除照片失败: 未找到缓存文件")
            DeleteResult(false, "删除失败: 未找到照片文件", false)
        }
    } catch (e: Exception) {
        // Any exception is turned into a failed result and is not rethrown.
        FileLogger.e("PhotoManagementUseCase", "删除照片失败", e)
        DeleteResult(false, "删除照片失败: ${e.message}", false)
    }
}
