/*
 * Adapts publishSonyCapture into a suspend function of one GridPhotoItem, binding the storage
 * loader, state and camera service so that callers supply only the photo.
 */
package screens

import androidx.compose.runtime.MutableState
import camera.PTPCameraService
import app.camera3.StorageLoadingUseCase
import app.camera.cache.GridPhotoItem

internal class PublishSonyCapture(
    private val storageLoader: StorageLoadingUseCase,
    private val state: MutableState<*>,
    private val camera: PTPCameraService
) : suspend (GridPhotoItem) -> Unit {
    override suspend fun invoke(photo: GridPhotoItem) {
        publishSonyCapture(storageLoader, state, camera, photo)
    }
}
