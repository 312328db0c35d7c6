package app.camera3

import app.camera.cache.GridPhotoItem

/**
 * One read of the camera's photo list for the grid (checkTransportState's result): [photos] are
 * the loaded page, [items] every photo the read saw, [photoHandles] and [pageCursor] what "load
 * more" continues from, and [cachedPhotoCount] the phone-cache photos still to merge.
 */
data class CacheInfo(
    val status: LoadErrorType,
    val message: String? = null,
    val photos: List<GridPhotoItem> = emptyList(),
    val items: List<GridPhotoItem> = emptyList(),
    val hasMorePhotos: Boolean = false,
    val totalPhotoCount: Int = 0,
    val photoHandles: List<Long> = emptyList(),
    val pageCursor: Any? = null,
    val hasCachedPhotos: Boolean = false,
    val cachedPhotoCount: Int = 0,
)
