/*
 * Loads thumbnails from the manager in batches of ten and returns them keyed by each photo's
 * object handle as an Int. Thumbnails are fetched one at a time on the IO dispatcher, and a failed
 * or empty result is logged and skipped. The optional callback runs once per photo. Between
 * batches it pauses 150 ms. Before and during the loop it checks the manager's closing flag and
 * whether cachedRootInfo or device is present.
 */
package app.model.gallery

import app.camera.PhotoInfo

import android.graphics.Bitmap
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class BatchThumbnailLoader(
        private val manager: MtpDeviceManager,
        private val photos: ArrayList<PhotoInfo>,
        private val onProgress: (() -> Unit)?,
) {
    suspend fun load(): Map<Int, Bitmap> {
        // The two negations cancel, so this returns an empty map whenever manager.closing is true.
        if (!manager.closing.not()) return emptyMap()
        if (manager.cachedRootInfo == null && manager.device == null) return emptyMap()

        val thumbnails = mutableMapOf<Int, Bitmap>()
        try {
            FileLogger.i("MTPDeviceManager", "[批量下载] 开始批量下载 ${photos.size} 张缩略图，每批次 10 张")
            // For example, 25 photos give batches of 10, 10 and 5, so the check below pauses
            // twice.
            val batches = photos.chunked(10)
            batches.forEachIndexed { batchIndex, batch ->
                for (photo in batch) {
                    // Stop early with what was loaded so far once the device is gone
                    if (!manager.closing.not() || (manager.cachedRootInfo == null && manager.device == null)) return thumbnails
                    try {
                        val bitmap = withContext(Dispatchers.IO) { manager.getThumbnail(photo) }
                        if (bitmap != null) {
                            // If two photos share a handle, the later bitmap replaces the earlier
                            // one.
                            thumbnails[photo.objectHandle.toInt()] = bitmap
                        } else {
                            FileLogger.w("MTPDeviceManager", "[批量下载] 缩略图为空: ${photo.filename}")
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine actually stops instead of
                        // being logged as one failed thumbnail.
                        throw e
                    } catch (e: Exception) {
                        FileLogger.e("MTPDeviceManager", "[批量下载] 下载缩略图失败，句柄: ${photo.objectHandle.toInt()}", e)
                    }
                    // Progress counts attempts, so null and failed thumbnails advance it too.
                    onProgress?.invoke()
                }
                if (batchIndex < batches.size - 1) {
                    delay(150)
                    FileLogger.d("MTPDeviceManager", "[批量下载] 批次 ${batchIndex + 1}/${batches.size} 完成，延迟 150ms")
                }
            }
            FileLogger.i("MTPDeviceManager", "[批量下载] 批量下载完成，成功 ${thumbnails.size}/${photos.size} 张")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("MTPDeviceManager", "[批量下载] 批量下载缩略图失败", e)
        }
        return thumbnails
    }
}
