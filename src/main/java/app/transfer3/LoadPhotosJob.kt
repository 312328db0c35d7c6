/*
 * Starts a gallery scan by building a GalleryScanCoroutine over the screen's state holders and
 * passing its run function to the view model's runExclusive. The job keeps no state of its own;
 * each holder it takes is shared with the screen and handed on to the scan. Parameter names differ
 * between the two sides, for example refreshState becomes scanningFlag and pageIndex becomes
 * scanAttemptCounter, so the named arguments below are the only record of which state feeds which
 * role.
 */
package app.transfer3

import app.camera.StorageInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.UsbCameraSession
import app.camera3.StorageLoadingUseCase
import app.camera.CameraInfo
import app.camera.cache.GridPhotoItem
import app.camera3.GalleryReadAttempt
import app.camera3.LoadMode
import com.example.paimalink.ui.screen.TransferViewModel
import kotlinx.coroutines.CoroutineScope

class LoadPhotosJob(
    private val viewModel: TransferViewModel,
    private val isLoading: MutableState<Boolean>,
    private val session: UsbCameraSession,
    private val photoSource: StorageLoadingUseCase,
    private val cacheAllowed: State<String>,
    private val refreshState: MutableState<Boolean>,
    private val selectionState: MutableState<List<StorageInfo>>,
    private val selectionFlag: State<CameraInfo?>,
    private val errorState: MutableState<LoadMode?>,
    private val messageState: MutableState<Boolean>,
    private val progressState: MutableState<Boolean>,
    private val templateState: MutableState<List<GridPhotoItem>>,
    private val filterState: MutableState<String?>,
    private val sortState: MutableState<Boolean>,
    private val countState: MutableState<String>,
    private val listState: MutableState<DisplayMode>,
    private val pageIndex: MutableIntState,
    private val visibleState: MutableState<Int>,
    private val dialogState: MutableState<GalleryReadAttempt?>,
    private val pendingState: MutableState<Boolean>,
    private val reloadState: MutableState<Boolean>,
    private val tabIndex: MutableIntState,
    private val retryCount: MutableIntState,
    private val topState: MutableState<Boolean>,
    private val bottomState: MutableState<Boolean>,
    private val cacheState: MutableState<Boolean>,
    private val unlockedState: MutableState<Boolean>,
) {
    suspend fun run(scope: CoroutineScope) {
        viewModel.runExclusive(
            isLoading.value,
            GalleryScanCoroutine(
                scanContext = session,
                galleryRepository = photoSource,
                scanScope = scope,
                connectionStatus = cacheAllowed,
                scanningFlag = refreshState,
                storageItems = selectionState,
                deviceInfo = selectionFlag,
                sessionState = errorState,
                showLoadingFlag = messageState,
                refreshFlag = progressState,
                autoLoadEnabled = isLoading,
                gridItems = templateState,
                loadMode = filterState,
                progressVisible = sortState,
                statusText = countState,
                progressPhase = listState,
                scanAttemptCounter = pageIndex,
                retryPolicy = visibleState,
                pendingPage = dialogState,
                pagingFlag = pendingState,
                hasMore = reloadState,
                totalCount = tabIndex,
                pageCount = retryCount,
                unifiedLoaded = topState,
                completeFlag = bottomState,
                finalFlag = cacheState,
                summaryVisible = unlockedState,
            )::run,
        )
    }
}
