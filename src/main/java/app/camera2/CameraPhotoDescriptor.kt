/*
 * Immutable description of one camera photo, identified by its cache key.
 */
package app.camera2

import app.camera.cache.CameraPhotoKey

data class CameraPhotoDescriptor(
    val key: CameraPhotoKey,
    val filename: String,
    val sizeBytes: Long,
    val captureTimestamp: Long,
    val mimeType: String?,
    val thumbnailAvailable: Boolean,
    val persistent: Boolean
)
