package connection

import androidx.compose.runtime.MutableState
import app.camera.cache.GridPhotoItem
import app.camera3.StorageLoadingUseCase

/** Merges each batch of photos read back from the cache into the grid, so the grid fills while the restore runs. */
class CachedPhotoBatchHandler(
    private val photoStore: StorageLoadingUseCase,
    private val photosState: MutableState<List<GridPhotoItem>>,
    private val connectionManager: CameraConnectionManager
) : (List<GridPhotoItem>) -> Unit {
    override fun invoke(batch: List<GridPhotoItem>) {
        photosState.value = photoStore.mergePhotoLists(photosState.value, batch)
    }
}
