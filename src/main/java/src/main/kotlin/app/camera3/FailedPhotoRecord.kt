package app.camera3

import app.camera.CameraReadSession
import app.camera.PhotoInfo

/**
 * session may be null. failedAt and attemptCount are stored as given, without any checks.
 */
data class FailedPhotoRecord(
    val objectHandle: Long,
    val photoInfo: PhotoInfo,
    val cacheKey: String,
    val session: CameraReadSession?,
    val failedAt: Long,
    val attemptCount: Int,
    /** Where the photo is kept on the phone and the LAN PC it goes to, for the upload retry (TransferCoroutine kind 18). */
    val photoPath: String = "",
    val destination: String = "",
)
