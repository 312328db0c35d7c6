package app.camera3

import android.content.SharedPreferences
import androidx.lifecycle.g1_2
import app.camera.CameraReadSession
import app.camera.SuccessResult
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.cache.cacheStem
import app.camera.cache.cameraKey
import app.camera.cache.cameraKeyOrNull
import app.helpers.CommonUtils
import app.transfer3.CacheStatus
import app.transfer3.PhotoCacheManager
import app.ui.AppTopBar
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

public class StarTransferHandler(
    private val deps: g1_2,
    private val rating: Int,
    private val task: GridPhotoItem
) {
    public suspend fun handle(): String? {
        val camera = deps.d as UsbCameraSession
        val cacheManager = deps.e as PhotoCacheManager
        val sp = deps.c as SharedPreferences
        val uploadQueue = deps.f as UploadQueue
        val ratings = deps.g as ConcurrentHashMap<String, Int>
        val camSession = coroutineContext[CameraReadSession.Key]

        // Valid ratings are 0..5; anything else, or a stale camera session, does nothing.
        if ((camSession != null && !camSession.isCurrent(camera.activeSession)) || rating < 0 || rating >= 6)
            return null

        val sKey = cacheStem(task)
        val baseName = task.b.substringBeforeLast('.', task.b)
        val pathKey = AppTopBar.taskKeyOf(task)

        // The extension match ignores case; a name with no dot yields "" and is skipped.
        if (task.b.substringAfterLast('.', "").lowercase() !in arrayOf("jpg", "jpeg")) {
            FileLogger.i("StarTransferHandler", "跳过标星传输（当前对象不是 JPG）: ${task.b}")
            return null
        }

        // The previous rating comes from the map, or from task.c on first sight. The key joins
        // generation, stem and path key, so sessions never share entries. It is stored before the
        // enabled check, so ratings are tracked even while transfer is off.
        val oldRating = ratings.put((camSession?.generation ?: 0L).toString() + ":" + sKey + "|" + pathKey, rating) ?: task.c

        if (!sp.getBoolean("star_transfer_enabled", false)) return null
        // Only a 0→positive change transfers; for example 0→3 proceeds, while 2→4 or 3→0 stop
        // here.
        if (oldRating > 0 || rating == 0) return null.also {
            FileLogger.d("StarTransferHandler", "跳过标星传输（不是 0→正星变化）: ${task.b}, previous=$oldRating, rating=$rating")
        }

        try {
            val cachedMeta = cacheManager.findMetadata(sKey)
            task.n?.let { ref ->
                if (cachedMeta == null || !CommonUtils.isSameMetadata(cachedMeta, ref.b)) return null // metadata gone or mismatched
            }
            // 照片打了“不打”标记的，不传输
            if (task.d || (cachedMeta != null && cachedMeta.doNotPrint)) {
                FileLogger.i("StarTransferHandler", "跳过标星传输（照片打了“不打”标记）: ${task.b}")
                return null
            }
            if (g1_2.a(deps, pathKey)) {
                FileLogger.i("StarTransferHandler", "跳过标星传输（同名任务正在上传）: ${task.b}")
                return null
            }
            val meta = if (cachedMeta != null) {
                cachedMeta.copy(rating = rating)
            } else {
                val cType = if (task.l != null) 3 else if (task.h != 0L) 2 else 1
                PhotoMetadata(
                    task.b, task.e, task.f, rating, false, task.a, task.k, 0, cType,
                    task.h, task.g, task.i, task.l, null, null, null
                )
            }
            val cb = task.l.let { ref -> if (ref != null) cacheManager.readCanonBytes(ref) else cacheManager.readBytes(sKey) }
            // Sources are tried in order: cache, then task.j, then the camera.
            var photoBytes = cb ?: run {
                task.j ?: run {
                    if (task.i != 0L && task.g == -2147483647) {
                        return "标星照片缓存缺失，请重新导入后传输"
                    }
                    val camKey = cameraKeyOrNull(task)
                    if (camKey != null) {
                        (camera.readPhoto(camKey.c, camKey.a + ":${camKey.c}_star_transfer", null, null, task.n, task.o, 0L) as? SuccessResult)?.data
                    } else {
                        camera.fetchValue(task.a, "${sKey}_star_transfer", meta, null)
                    }
                }
            }
            // The download may take long, so cancellation and session are checked again before
            // using its bytes.
            coroutineContext.ensureActive()
            if (camSession != null && !camSession.isCurrent(camera.activeSession)) return null
            task.l?.let { camera.validateRequest(cameraKey(task)) }
            if (photoBytes == null || photoBytes.isEmpty()) return "标星照片下载失败，可重新标星或手动传输"
            val ownerRef = task.n
            if (ownerRef != null) {
                if (cacheManager.updateOwner(sKey, ownerRef.b, photoBytes) != CacheStatus.AVAILABLE) return "标星照片缓存归属已变化，请重新读取图库"
            } else {
                cacheManager.cacheBytes(sKey, photoBytes) { meta }
            }
            cacheManager.markRating(rating, sKey)
            // The switch is re-read because it may have been turned off during the download.
            if (!sp.getBoolean("star_transfer_enabled", false)) {
                FileLogger.i("StarTransferHandler", "取消标星传输（下载期间开关被关闭）: ${task.b}")
                return null
            }
            // The do-not-print flag and the pending-task check are repeated on the state after
            // caching.
            if (cacheManager.lookupMetadata(sKey, true)?.doNotPrint == true) return null
            if (g1_2.a(deps, pathKey)) return null
            coroutineContext.ensureActive()
            if (camSession != null && !camSession.isCurrent(camera.activeSession)) return null

            val sequence = "01"
            // One photo per transfer, so the queue key always uses sequence "01".
            val queueKey = baseName + "_____01"
            val level = sp.getInt("transfer_compression_level", 10)
            val canonRef = task.l
            val src = canonRef?.a
            val chk = canonRef?.n ?: 0L

            uploadQueue.enqueue(photoBytes, queueKey, sequence, baseName, level, false, src, chk, null, pathKey)
            FileLogger.i("StarTransferHandler", "标星照片已加入传输队列: ${task.b}, rating=$rating, 张数=1")
            return "标星照片已加入传输队列（1张）"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("StarTransferHandler", "标星传输失败: ${task.b}", e)
            return "标星传输失败，可重新标星或手动传输"
        }
    }
}
