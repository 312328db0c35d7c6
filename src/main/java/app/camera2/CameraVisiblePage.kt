/*
 * Holds one page of camera photos together with thumbnail bytes keyed by photo key, plus a total
 * count.
 */
package app.camera2

import app.camera.cache.CameraPhotoKey

/**
 * Only the first three fields are required; the others default to empty sets or false.
 */
data class CameraVisiblePage(
    val page: CameraPhotoPage,
    val thumbnails: Map<CameraPhotoKey, ByteArray>,
    val totalObjectCount: Int,
    val uniqueLegacyNames: Set<String> = emptySet(),
    val partial: Boolean = false,
    val failedThumbnailKeys: Set<CameraPhotoKey> = emptySet()
)
