/*
 * Reads each grid photo's cached bytes by its cache key and hands them to the upload queue under a
 * derived item name, with the task's compression level, counting each success. A missing cache
 * entry or any exception is logged and skips only that photo, so the rest of the batch still runs.
 * Coroutine cancellation is rethrown instead.
 */
package app.nortedor

import app.camera.cache.GridPhotoItem
import app.camera.cache.cacheKey
import app.camera3.UploadQueueManager
import com.example.paimalink.util.FileLogger
import kotlin.coroutines.cancellation.CancellationException

class FtpPhotoEnqueueTask(val photos: ArrayList<GridPhotoItem>,
                          val handlerContext: FtpPhotoHandlerContext,
                          val queue: UploadQueueManager,
                          val compressionLevel: Int,
                          val skipDamaged: Boolean,) {

    /**
     * 将照片加入上传队列，缓存缺失或入队失败的照片会被跳过
     * @return 成功入队的照片数量
     */
    suspend fun enqueue(): Int {
        var enqueuedCount = 0
        for (photo in photos) {
            try {
                // A null cached file and null bytes both reach the skip branch below, and
                // readBytes loads the whole file into memory.
                val cacheKey = photo.cacheKey()
                val bytes = handlerContext.photoCacheManager.getCachedFile(cacheKey)?.readBytes()

                if (bytes == null) {
                    FileLogger.w(
                        "FTPPhotoReceptionHandler",
                        "[自动传输] FTP 照片缓存缺失，跳过入队: $cacheKey"
                    )
                    continue
                }

                // Using the full name as the fallback keeps a name without a dot intact:
                // "IMG_1.JPG" gives "IMG_1", and "IMG_1" stays "IMG_1".
                val baseName = photo.filename.substringBeforeLast('.', photo.filename)
                // For example "IMG_0001_____01", matching markNumber "01" below.
                val itemId = "${baseName}_____01"

                // recordKey is left null, and a captureDate of 0 or less is sent as null, so it
                // counts as unknown rather than as a timestamp.
                queue.enqueue(
                    photoData = bytes,
                    filename = itemId,
                    markNumber = "01",
                    originalName = baseName,
                    compressionLevel = compressionLevel,
                    recordKey = null,
                    capturedAt = photo.captureDate.takeIf { it > 0L },
                    sizeBytes = photo.sizeBytes,
                )
                // Counted only after enqueue returns without throwing.
                enqueuedCount++
                FileLogger.i(
                    "FTPPhotoReceptionHandler",
                    "[自动传输] FTP 照片已加入上传队列: $itemId, 压缩档位: $compressionLevel"
                )
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so it is caught and rethrown
                // first, which stops the coroutine instead of moving on to the next photo.
                throw e
            } catch (e: Exception) {
                FileLogger.e("FTPPhotoReceptionHandler", "[自动传输] FTP 照片入队失败: ${photo.filename}", e)
            }
        }
        // Equals the number of photos minus those skipped for a missing cache entry or a failed
        // enqueue.
        return enqueuedCount
    }

}
