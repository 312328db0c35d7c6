/*
 * Immutable description of one photo load, from which the cache file name and the camera address
 * used for downloading are derived.
 */
package app.imageloader

import app.camera.cache.CanonOriginalSource
import app.camera.cache.PhotoIdentity
import app.camera.cache.CacheFileNames
import app.camera.cache.CameraPhotoKey

data class PhotoRef(
    val objectHandle: Long,
    val filename: String,
    val tier: TaskConfig,
    val downloadTime: Long,
    val storageId: Int,
    val cameraSessionId: Long,
    val sourceGeneration: Long,
    val retryVersion: Int,
    val identity: PhotoIdentity?,
    val captureDate: Long,
    val restoredCacheKey: String?,
    val canonOriginalSource: CanonOriginalSource?,
    val liveCanonSessionId: Long,
    val sizeBytes: Long,
    val livePtpSessionId: Long,
) {
    /**
     * When sourceGeneration is zero, handle 0xFFFF_C001 uses downloadTime as the generation and
     * every other handle uses 0.
     */
    fun baseKey(): CameraPhotoKey = CameraPhotoKey(
        cameraSessionId = cameraSessionId,
        storageId = storageId,
        objectHandle = objectHandle,
        sourceGeneration = sourceGeneration.takeIf { it != 0L }
            ?: if (objectHandle == 0xFFFF_C001L) downloadTime else 0L,
        identity = identity,
    )

    /**
     * A restored key wins; otherwise the name is built from the filename and capture date.
     */
    fun cacheKey(): String = restoredCacheKey
        ?: CacheFileNames.cacheFileName(filename, captureDate)

    /**
     * A Canon original source's address is returned as is. Otherwise a nonzero live Canon id, or
     * failing that the live PTP id, replaces the session id; for example, live Canon id 0 and PTP
     * id 9 give the base key with session 9.
     */
    fun resolveKey(): CameraPhotoKey {
        canonOriginalSource?.let { return it.address }

        val canonSessionId = if (liveCanonSessionId != 0L) liveCanonSessionId else livePtpSessionId
        val base = baseKey()
        return if (canonSessionId != 0L) {
            base.copy(cameraSessionId = canonSessionId)
        } else {
            base
        }
    }
}
