package screens

import androidx.compose.runtime.MutableState
import app.camera.cache.GridPhotoItem
import app.camera3.StorageLoadingUseCase
import camera.PTPCameraService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A Sony shot read from the camera's buffer goes into the grid [state] (newest first), replacing
 * an earlier copy of the same photo. Nothing is published once the camera session has ended.
 */
suspend fun publishSonyCapture(
    storageLoader: StorageLoadingUseCase,
    state: MutableState<*>,
    camera: PTPCameraService,
    photo: GridPhotoItem,
) {
    if (camera.activeSession == null) return
    val item = storageLoader.generateThumbnail(photo)
    @Suppress("UNCHECKED_CAST")
    val photos = state as MutableState<List<GridPhotoItem>>
    withContext(Dispatchers.Main) {
        photos.value = storageLoader.mergePhotoLists(photos.value, listOf(item))
    }
}
