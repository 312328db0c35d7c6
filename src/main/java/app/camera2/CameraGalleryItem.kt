package app.camera2

import app.camera.cache.CameraPhotoKey

/**
 * By default an item is unrated, printable, not downloaded, and has no upload state, verified key
 * or local copy.
 */
data class CameraGalleryItem(
    val uiId: String,
    val descriptor: CameraPhotoDescriptor,
    val realtime: Boolean,
    val rating: Int = 0,
    val doNotPrint: Boolean = false,
    val uploadState: String? = null,
    val verifiedBufferKey: CameraPhotoKey? = null,
    val isDownloaded: Boolean = false,
    val localPath: String? = null,
)
