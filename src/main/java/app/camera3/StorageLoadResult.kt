package app.camera3

import app.camera.StorageInfo
import app.camera.cache.GridPhotoItem

/**
 * The defaults describe an empty, complete load that still closes the connecting indicator.
 */
data class StorageLoadResult(
    val storageList: List<StorageInfo> = emptyList(),
    val photos: List<GridPhotoItem> = emptyList(),
    val shouldShowStorageDialog: Boolean = false,
    val shouldCloseConnectingLoading: Boolean = true,
    val loadMode: String? = null,
    val resumeEventListener: Boolean = false,
    val hasMorePhotos: Boolean = false,
    /** A "load more" page: how its read went, the storage and page read, the page size and the cached handles by storage. */
    val status: LoadErrorType = LoadErrorType.SUCCESS,
    val storageId: Int = 0,
    val page: Int = 0,
    val pageSize: Int = 0,
    val cache: Map<Int, List<Int>> = emptyMap(),
    val totalPhotoCount: Int = 0,
    val galleryPartial: Boolean = false,
    val galleryLoadSucceeded: Boolean = false,
    val galleryScanOutcome: LoadStatus? = null
)
