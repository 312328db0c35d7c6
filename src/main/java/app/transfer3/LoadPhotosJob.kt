package app.transfer3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.camera.UsbCameraSession
import app.camera3.StorageLoadingUseCase
import com.example.paimalink.ui.screen.SerialTaskRunner
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the scan's states only to forward them unchanged into a GalleryScanCoroutine run through
 * the runner's runExclusive.
 */
class LoadPhotosJob(
    private val viewModel: SerialTaskRunner,
    private val isLoading: MutableState<Boolean>,
    private val session: UsbCameraSession,
    private val photoSource: StorageLoadingUseCase,
    private val cacheAllowed: State<Boolean>,
    private val refreshState: MutableState<Boolean>,
    private val selectionState: MutableState<Boolean>,
    private val selectionFlag: State<Boolean>,
    private val errorState: MutableState<Boolean>,
    private val messageState: MutableState<Boolean>,
    private val progressState: MutableState<Boolean>,
    private val templateState: MutableState<Boolean>,
    private val filterState: MutableState<Boolean>,
    private val sortState: MutableState<Boolean>,
    private val countState: MutableState<Boolean>,
    private val listState: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
    private val visibleState: MutableState<Boolean>,
    private val dialogState: MutableState<Boolean>,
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
        // isLoading.value is read once at this call. The scan gets the state object itself, so it
        // sees later changes.
        viewModel.runExclusive(
            isLoading.value,
            GalleryScanCoroutine(
                session = session,
                photoSource = photoSource,
                scope = scope,
                cacheAllowed = cacheAllowed,
                refreshState = refreshState,
                selectionState = selectionState,
                selectionFlag = selectionFlag,
                errorState = errorState,
                messageState = messageState,
                progressState = progressState,
                isLoading = isLoading,
                templateState = templateState,
                filterState = filterState,
                sortState = sortState,
                countState = countState,
                listState = listState,
                pageIndex = pageIndex,
                visibleState = visibleState,
                dialogState = dialogState,
                pendingState = pendingState,
                reloadState = reloadState,
                tabIndex = tabIndex,
                retryCount = retryCount,
                topState = topState,
                bottomState = bottomState,
                cacheState = cacheState,
                unlockedState = unlockedState,
            ),
        )
    }
}
