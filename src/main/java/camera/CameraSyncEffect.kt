package camera

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.transfer3.PhotoCacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.withContext
import photo.getPhotoNames
import transfer.TransferViewModel

/**
 * Keeps the photo on screen in step with the phone cache: when its cached original is written
 * again (the full original from the camera replacing the preview), the bytes are read back into
 * the view model's current photo, as long as that photo is still the one shown.
 */
class CameraSyncEffect(
    private val photoCache: PhotoCacheManager,
    private val viewModel: TransferViewModel,
    private val photos: State<List<GridPhotoItem>>,
    private val cameraService: UsbCameraSession,
    private val currentPhotoIndex: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.currentTaskFlow.collectLatest { current ->
            if (current == null) return@collectLatest
            val keys = getPhotoNames(current, viewModel.selectedItemFlow.value, photos.value)
            val key = keys.firstOrNull() ?: return@collectLatest
            // The first value is the revision already shown.
            photoCache.observeRevision(key).drop(1).collect {
                val bytes = withContext(Dispatchers.IO) {
                    keys.firstNotNullOfOrNull { photoCache.getCachedFile(it) }?.readBytes()
                } ?: return@collect
                if (viewModel.currentTaskFlow.value == current) viewModel.setCurrentTask(current.copy(photoData = bytes))
            }
        }
    }
}
