/*
 * Queues a photo for upload when its star rating goes from unrated to a positive rating. handle()
 * rejects stale camera sessions, out-of-range ratings and non-JPG files, then records the new
 * rating in the shared map. It loads the image bytes from the cache, the task or the camera, and
 * stores the bytes and rating in the cache. Because the download can take a while, it checks again
 * whether transfer is enabled, whether the photo is marked do-not-print, whether a task is already
 * active and whether the session is still current, and only then enqueues. A non-null return is a
 * user-facing message, and null means the request was dropped without one.
 */
package app.camera3

import android.content.SharedPreferences
import androidx.lifecycle.StarTransferDependencies
import app.camera.CameraReadSession
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.cache.cacheKey
import app.camera.cache.cameraKey
import app.camera.cache.cameraKeyOrNull
import app.helpers.CommonUtils
import app.transfer3.CanonStoreResult
import app.transfer3.PhotoCacheManager
import app.ui.identityKey
import camera.DownloadSuccess
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Each instance pairs one rating with one task. A second handle() call reads its own earlier entry
 * from the rating map as the previous rating, so it returns null.
 */
public class StarTransferHandler(
    private val deps: StarTransferDependencies,
    private val rating: Int,
    private val task: GridPhotoItem
) {
    public suspend fun handle(): String? {
        // These casts sit outside the try block, so a wrong dependency type throws
        // ClassCastException to the caller instead of becoming the failure message.
        val camera = deps.cameraSession as UsbCameraSession
        val cacheManager = deps.photoCache as PhotoCacheManager
        val sp = deps.settings as SharedPreferences
        val uploadQueue = deps.uploadQueue as UploadQueueManager
        val ratings = deps.lastRatings as ConcurrentHashMap<String, Int>
        val camSession = coroutineContext[CameraReadSession.Key]

        // Valid ratings are 0 to 5. Work from a read session that is no longer the camera's active
        // one is also dropped.
        if ((camSession != null && !camSession.isCurrent(camera.activeSession)) || rating < 0 || rating >= 6)
            return null

        val sKey = task.cacheKey()
        // For "IMG_0001.JPG" the base name is "IMG_0001". A name with no dot keeps the whole name.
        val baseName = task.filename.substringBeforeLast('.', task.filename)
        val pathKey = task.identityKey

        // The extension check ignores case, so "a.JPEG" passes. A name with no dot gets the
        // extension "" and is skipped.
        if (task.filename.substringAfterLast('.', "").lowercase() !in arrayOf("jpg", "jpeg")) {
            FileLogger.i("StarTransferHandler", "跳过标星传输（当前对象不是 JPG）: ${task.filename}")
            return null
        }

        // The previous rating comes from the map, or from task.rating on first sight. The key joins
        // generation, stem and path key, so sessions never share entries. It is stored before the
        // enabled check, so ratings are tracked even while transfer is off.
        val oldRating = ratings.put((camSession?.generation ?: 0L).toString() + ":" + sKey + "|" + pathKey, rating) ?: task.rating

        if (!sp.getBoolean("star_transfer_enabled", false)) return null
        // Only a change from 0 continues, for example 0 to 3. A change from 2 to 4, or any change
        // to 0, returns null.
        if (oldRating > 0 || rating == 0) return null.also {
            FileLogger.d("StarTransferHandler", "跳过标星传输（不是 0→正星变化）: ${task.filename}, previous=$oldRating, rating=$rating")
        }

        try {
            val cachedMeta = cacheManager.getMetadata(sKey)
            // When the task refers to an original owned by another cache entry, the cached
            // metadata must still match that owner.
            task.canonOriginalSource?.let { ref ->
                if (cachedMeta == null || !CommonUtils.isSameMetadata(cachedMeta, ref.cachedOwner)) return null // metadata gone or mismatched
            }
            // 照片打了“不打”标记的，不传输
            if (task.doNotPrint || (cachedMeta != null && cachedMeta.doNotPrint)) {
                FileLogger.i("StarTransferHandler", "跳过标星传输（照片打了“不打”标记）: ${task.filename}")
                return null
            }
            if (StarTransferDependencies.hasActiveTask(deps, pathKey)) {
                FileLogger.i("StarTransferHandler", "跳过标星传输（同名任务正在上传）: ${task.filename}")
                return null
            }
            // Cached metadata is reused with only the rating replaced. Otherwise a new record is
            // built from the task's fields.
            val meta = if (cachedMeta != null) {
                cachedMeta.copy(rating = rating)
            } else {
                val cType = if (task.identity != null) 3 else if (task.cameraSessionId != 0L) 2 else 1
                PhotoMetadata(
                    task.filename, task.captureDate, task.downloadTime, rating, false, task.objectHandle, task.sizeBytes, 0, cType,
                    task.cameraSessionId, task.storageId, task.sourceGeneration, task.identity, null, null, null
                )
            }
            val cb = task.identity.let { ref -> if (ref != null) cacheManager.findCachedFile(ref)?.readBytes() else cacheManager.getCachedFile(sKey)?.readBytes() }
            // Sources are tried in order: cache, then task.photoData, then the camera.
            var photoBytes = cb ?: run {
                task.photoData ?: run {
                    if (task.sourceGeneration != 0L && task.storageId == -2147483647) {
                        return "标星照片缓存缺失，请重新导入后传输"
                    }
                    val camKey = cameraKeyOrNull(task)
                    // Any download result that is not DownloadSuccess yields null bytes, which is
                    // reported below as a download failure.
                    if (camKey != null) {
                        (camera.downloadObject(camKey.objectHandle, "${camKey.cameraSessionId}:${camKey.objectHandle}_star_transfer", null, task.canonOriginalSource, task.liveCanonSessionId, 0L) as? DownloadSuccess)?.bytes
                    } else {
                        (camera.downloadObject(task.objectHandle, "${sKey}_star_transfer", meta, null, 0L, 0L) as? DownloadSuccess)?.bytes
                    }
                }
            }
            // Cancellation and session currency are checked again after the download and before
            // any cache write.
            coroutineContext.ensureActive()
            if (camSession != null && !camSession.isCurrent(camera.activeSession)) return null
            task.identity?.let { camera.validateRequest(cameraKey(task)) }
            if (photoBytes == null || photoBytes.isEmpty()) return "标星照片下载失败，可重新标星或手动传输"
            val ownerRef = task.canonOriginalSource
            if (ownerRef != null) {
                // Any result other than STORED abandons the transfer, returning the
                // ownership-changed message.
                if (cacheManager.storeCanonOriginal(sKey, ownerRef.cachedOwner, photoBytes) != CanonStoreResult.STORED) return "标星照片缓存归属已变化，请重新读取图库"
            } else {
                cacheManager.writeFullImage(sKey, photoBytes) { meta }
            }
            // The rating is saved before the second enabled check, so it persists even if the
            // transfer is cancelled here.
            cacheManager.markRating(rating, sKey)
            if (!sp.getBoolean("star_transfer_enabled", false)) {
                FileLogger.i("StarTransferHandler", "取消标星传输（下载期间开关被关闭）: ${task.filename}")
                return null
            }
            // Re-reading the metadata lets a do-not-print mark set during the download still block
            // the upload.
            if (cacheManager.getMetadata(sKey, true)?.doNotPrint == true) return null
            if (StarTransferDependencies.hasActiveTask(deps, pathKey)) return null
            coroutineContext.ensureActive()
            if (camSession != null && !camSession.isCurrent(camera.activeSession)) return null

            // Star transfer always sends a single image, so the sequence is fixed at "01". For
            // "IMG_0001" the queue key is "IMG_0001_____01".
            val sequence = "01"
            val queueKey = baseName + "_____01"
            // The compression level defaults to 10. For tasks without an identity, src is null and
            // chk is 0.
            val level = sp.getInt("transfer_compression_level", 10)
            val canonRef = task.identity
            val src = canonRef?.photoId
            val chk = canonRef?.contentVersion ?: 0L

            uploadQueue.enqueue(photoBytes, queueKey, sequence, baseName, level, false, src, chk, null, pathKey)
            FileLogger.i("StarTransferHandler", "标星照片已加入传输队列: ${task.filename}, rating=$rating, 张数=1")
            return "标星照片已加入传输队列（1张）"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("StarTransferHandler", "标星传输失败: ${task.filename}", e)
            return "标星传输失败，可重新标星或手动传输"
        }
    }
}
