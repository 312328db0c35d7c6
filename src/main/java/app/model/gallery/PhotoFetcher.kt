/*
 * Fetches one photo's data from an MTP source. fetch picks either raw bytes or a decoded thumbnail
 * according to kind. Each path first tries the manager's cached root info and otherwise calls the
 * device directly while holding openMutex. When no thumbnail is available, the thumbnail path
 * downloads the full image and decodes that, so a missing thumbnail costs a full transfer.
 * Cancellation is rethrown, and any other failure is logged and yields null.
 */
package app.model.gallery

import app.camera.PhotoInfo

import app.photo.util.PhotoUtils
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 缓存根信息可用时优先通过它下载照片数据与缩略图；
 * 否则在 openMutex 保护下直接调用 MtpDevice。
 */
class PhotoFetcher(
    private val kind: Int,
    private val manager: MtpDeviceManager,
    private val item: PhotoInfo
) {
    suspend fun fetch(): Any? {
        return when (kind) {
            // Kind 0 returns the raw ByteArray. Every other value yields whatever
            // PhotoUtils.decodeThumbnail returns, or null.
            0 -> downloadData()
            else -> downloadThumbnail()
        }
    }

    private suspend fun downloadData(): ByteArray? {
        val rootInfo = manager.cachedRootInfo
        if (rootInfo != null) {
            // toUInt().toLong() keeps the handle's low 32 bits as an unsigned value, so a handle
            // with its top bit set becomes a positive Long instead of a negative one.
            return rootInfo.downloadPhotoWithRetry(item.objectHandle.toUInt().toLong(), item.size)
        }
        if (manager.device == null) return null
        return try {
            FileLogger.i("MTPDeviceManager", "下载照片数据: ${item.filename}")
            val bytes = manager.openMutex.withLock {
                // The device is read again inside the lock. If it has become null by then, bytes
                // is null and the empty branch below returns null.
                manager.device?.getObject(item.objectHandle.toInt(), item.size.toInt())
            }
            if (bytes != null && bytes.isNotEmpty()) {
                bytes
            } else {
                FileLogger.w("MTPDeviceManager", "照片数据为空")
                null
            }
        } catch (cve: CancellationException) {
            throw cve
        } catch (e: Exception) {
            FileLogger.e("MTPDeviceManager", "下载照片数据失败: ${item.filename}", e)
            null
        }
    }

    private suspend fun downloadThumbnail(): Any? {
        return try {
            FileLogger.d("MTPDeviceManager", "下载缩略图: ${item.filename}")
            val cachedThumbnail = manager.cachedRootInfo?.fetchThumbnail(item.objectHandle.toUInt().toLong())
            // An empty cached thumbnail is still non-null, so it skips the device call and goes
            // straight to the full-image fallback.
            val thumbnail = cachedThumbnail ?: manager.openMutex.withLock {
                manager.device?.getThumbnail(item.objectHandle.toInt())
            }
            if (thumbnail != null && thumbnail.isNotEmpty()) {
                val orientationValue = PhotoUtils.readExifOrientation(thumbnail)
                PhotoUtils.decodeThumbnail(thumbnail, orientationValue)
            } else {
                FileLogger.d("MTPDeviceManager", "没有缩略图，下载完整图片采样解码: ${item.filename}")
                // The thumbnail lock block has already ended at this point. downloadData takes
                // openMutex itself, and a kotlinx Mutex is not reentrant, so calling it inside
                // that block would suspend forever.
                val fullBytes = withContext(Dispatchers.IO) {
                    downloadData()
                }
                if (fullBytes != null) {
                    val orientationValue = PhotoUtils.readExifOrientation(fullBytes)
                    PhotoUtils.decodeThumbnail(fullBytes, orientationValue)
                } else null
            }
        } catch (cve: CancellationException) {
            throw cve
        } catch (e: Exception) {
            FileLogger.e("MTPDeviceManager", "下载缩略图失败: ${item.filename}", e)
            null
        }
    }
}
