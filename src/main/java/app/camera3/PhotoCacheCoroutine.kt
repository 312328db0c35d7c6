/*
 * Runs one cache action on a task's photo copy through the queue manager's cache, with kind
 * selecting the action. Kinds 3, 4 and 9 return the loaded photo. Every other action returns Unit.
 */
package app.camera3

import java.io.IOException

/**
 * 上传任务照片副本的缓存操作（单协程），kind 决定执行哪一种操作。
 */
internal class PhotoCacheCoroutine(
    private val queueManager: UploadQueueManager,
    private val task: UploadTask,
    private val kind: Int,
) {
    suspend fun run(): Any? {
        val cacheManager = queueManager.srcCache
        when (kind) {
            0, 6 -> cacheManager.savePendingPhoto(task)
            1, 2, 5, 7, 8 -> cacheManager.deleteCacheFile(task)
            3, 4, 9 -> return cacheManager.loadPhoto(task)
            else -> {
                // For any kind not listed above, an existing cache file must hold exactly
                // task.photoData. A missing or differing copy throws IOException, and a missing
                // file is saved first.
                val cacheFile = cacheManager.cacheFileFor(task)
                if (cacheFile.isFile) {
                    val savedCachePhoto = cacheManager.loadPhoto(task)
                    if (savedCachePhoto == null || !savedCachePhoto.contentEquals(task.photoData))
                        throw IOException("待传照片副本与当前数据不一致，请重新选择照片")
                } else {
                    cacheManager.savePendingPhoto(task)
                }
            }
        }
        return Unit
    }
}
