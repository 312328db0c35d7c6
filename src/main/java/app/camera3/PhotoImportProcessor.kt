package app.camera3

import app.camera.PhotoInfo
import app.camera.cache.PhotoIdentity
import app.camera.cache.PhotoMetadata
import app.camera.session.LumixCameraSession
import app.transfer3.PhotoCacheManager
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a Lumix photo whose original the phone already holds (PhotoUploadCoroutine kind 0): the held bytes
 * go into the photo cache under the photo's id, with the photo's own metadata.
 */
class PhotoImportProcessor(
    @JvmField val originalCache: OriginalCache,
    @JvmField val sessionTracker: SessionTracker,
    private val photoCache: PhotoCacheManager,
) {
    /** The originals the phone holds, by photo identity. */
    fun interface OriginalCache {
        fun read(photo: PhotoIdentity): ByteArray?
    }

    /** Whether a photo's camera session is still the connection's open one. */
    class SessionTracker {
        fun isCurrent(connection: LumixCameraSession, cameraSessionId: Long): Boolean =
            !connection.closed && connection.generation == cameraSessionId
    }

    suspend fun importPhoto(
        info: PhotoInfo,
        bytes: ByteArray,
        photo: PhotoIdentity,
        tag: String,
        connection: LumixCameraSession,
        photoId: String,
        note: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val stored = photoCache.writeFullImage(photoId, bytes) {
            PhotoMetadata(info.filename, info.captureDate, System.currentTimeMillis(), objectHandle = photo.objectHandle,
                size = bytes.size.toLong(), cameraSessionId = photo.cameraSessionId, storageId = photo.storageId)
        }
        FileLogger.i("PhotoImportProcessor", "$tag ${info.filename} -> ${if (stored != null) "已导入" else "导入失败"}${note?.let { " ($it)" } ?: ""}")
        stored != null
    }
}
