/*
 * Applies a mark change for one photo to the grid state, the view model's list and its current
 * selection. Each item goes through resolvePhoto and stays unchanged when that returns null. The
 * selection is re-selected at its existing index only when resolvePhoto returns a replacement for
 * it.
 */
package screens

import androidx.compose.runtime.MutableState
import com.example.paimalink.util.FileLogger
import camera.PTPCameraService
import app.ui.transfer.resolvePhoto
import transfer.TransferViewModel
import app.camera.cache.GridPhotoItem
import app.transfer3.refreshLumixGalleryItems

internal class PhotoUpdateCallback(
    private val viewModel: TransferViewModel,
    private val photoListState: MutableState<List<GridPhotoItem>>,
    private val cameraService: PTPCameraService
) : (GridPhotoItem, Boolean) -> Unit {
    override fun invoke(photo: GridPhotoItem, marked: Boolean) {
        val updated = photoListState.value.map {
            resolvePhoto(it, photo, marked) ?: it
        }
        refreshLumixGalleryItems(cameraService, photoListState, updated)
        viewModel.updatePhotoList(updated)
        resolvePhoto(viewModel.selectedItemFlow.value, photo, marked)?.let {
            viewModel.selectItem(it, viewModel.selectedIndexFlow.value)
        }
        FileLogger.i("TransferActivity", "照片不打标记已更新: ${photo.filename} -> $marked")
    }
}
