/*
 * Holds a gallery's load phase, its items with paging cursor and counts, the last page's keys,
 * thumbnails by key, and any error or failed thumbnails.
 */
package app.camera2

import app.camera.cache.CameraPhotoKey

data class CameraGalleryState(
    val phase: LibraryStatus = LibraryStatus.DISCOVERING_CAPABILITIES,
    val items: List<CameraGalleryItem> = emptyList(),
    val cursor: CameraPageCursor? = null,
    val hasMore: Boolean = false,
    val totalObjectCount: Int = 0,
    val lastPageKeys: List<CameraPhotoKey> = emptyList(),
    val thumbnails: Map<CameraPhotoKey, ByteArray> = emptyMap(),
    val error: CameraTransportException? = null,
    val partial: Boolean = false,
    val failedThumbnailKeys: Set<CameraPhotoKey> = emptySet(),
)
