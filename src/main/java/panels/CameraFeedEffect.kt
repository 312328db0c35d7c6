package panels

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.photo.util.PhotoUtils
import kotlinx.coroutines.CoroutineScope
import transfer.TransferViewModel

/**
 * Keeps the large view on the photo being viewed while the camera feeds the list: a new shot, a
 * removed photo or a change of sort order moves the photos' pages, so the pager and the saved
 * grid index follow the selected photo to its new page (in the pager's order: sorted and grouped
 * by capture or transfer time).
 */
class CameraFeedEffect(
    private val cameraService: UsbCameraSession,
    private val viewModel: TransferViewModel,
    private val pagerState: PagerState,
    private val photos: State<List<GridPhotoItem>>,
    private val currentPhotoIndex: MutableIntState,
    private val sortByCaptureTime: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snapshotFlow { photos.value to sortByCaptureTime.value }.collect { (list, byCaptureTime) ->
            val selected = viewModel.selectedItemFlow.value ?: return@collect
            val pages = PhotoUtils.sortAndGroupPhotos(list, byCaptureTime).photos
            val key = identityOf(selected)
            val page = pages.indexOfFirst { identityOf(it) == key }
            if (page < 0 || page == pagerState.currentPage) return@collect
            currentPhotoIndex.intValue = page
            pagerState.scrollToPage(page)
        }
    }
}
