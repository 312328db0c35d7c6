/*
 * Handles a number-key transfer request for the photo shown on a pager page. The action is built
 * with a snapshot of screen state and invoked with the key count. A call checks that the photo is
 * current and can be transferred, then counts its key in the upload manager's active keys under a
 * lock and publishes progress. Finally it launches transferByNumberKey in the given scope.
 */
package app.ui.transfer

import android.content.Context
import android.os.Vibrator
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.camera.cache.CurrentPhoto
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoKeyUtils
import app.camera.UsbCameraSession
import app.transfer3.PhotoCacheManager
import app.camera3.UploadQueueManager
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Implementing Function1 lets an instance be passed as an (Int) -> Unit. isBusy, photoId and the
 * photos are fixed at construction, while isBlocked and the State objects are read at call time.
 */
class PhotoTransferAction(
    private val isBlocked: () -> Boolean,
    private val photo: GridPhotoItem?,
    private val currentPhoto: CurrentPhoto?,
    private val isBusy: Boolean,
    private val photoId: String?,
    private val markedPhotoIds: SnapshotStateList<String>,
    private val transferState: LongValueHolder,
    private val transferManager: UploadQueueManager,
    private val scope: CoroutineScope,
    private val pagerReadyState: State<Any?>,
    private val loadingState: State<Any?>,
    private val pagerState: PagerState,
    private val uploadingState: State<Boolean>,
    private val errorState: State<Any?>,
    private val vibrator: Vibrator,
    private val vibrationEnabled: Boolean,
    private val confirmBeforeTransfer: Boolean,
    private val onTransferStarted: () -> Unit,
    private val camera: UsbCameraSession,
    private val context: Context,
    private val onResult: suspend (GridPhotoItem) -> String?,
    private val storageViewModel: PhotoCacheManager,
    private val pageIndex: Int,
) : Function1<Int, Unit> {
    override fun invoke(keyCount: Int) {
        // A key count of 0 skips the isBlocked check, and a blocked nonzero call returns without
        // logging.
        if (keyCount != 0 && isBlocked()) return
        // If any condition fails, such as a doNotPrint photo or a photoId already in
        // markedPhotoIds, the call logs a warning and stops before any counter changes.
        if (photo == null ||
            currentPhoto == null ||
            !matchesCurrentPhoto(photo, currentPhoto) ||
            photo.doNotPrint ||
            isBusy ||
            (photoId != null && photoId in markedPhotoIds) ||
            !isCurrentPhotoSelected(pagerReadyState, loadingState, pagerState, uploadingState, errorState, currentPhoto)
        ) {
            FileLogger.w("NumberKeyboardPanel", "照片已标记不打或状态未就绪，忽略数字传输")
            return
        }

        val currentTotal = transferState.value
        val transferKey = PhotoKeyUtils.buildPhotoKey(
            sourceFileName = photo.identity?.photoId,
            captureDate = photo.captureDate,
            filename = photo.filename,
        )
        // The increment and the sequence read happen under one lock on activeKeys. For example, a
        // second press on the same key raises its count from 1 to 2 and takes the sequence current
        // at that moment as sessionId.
        val sessionId = synchronized(transferManager.activeKeys) {
            transferManager.activeKeys[transferKey] =
                transferManager.activeKeys.getOrDefault(transferKey, 0) + 1
            transferManager.currentSequence()
        }
        transferManager.publishProgress()
        // Runs the transfer for this key press in the background.
        scope.launch(start = CoroutineStart.ATOMIC) {
            // The ATOMIC start means the coroutine cannot be cancelled before it begins, so this
            // call is reached once the active-key count has been raised.
            transferByNumberKey(
                currentPhoto,
                transferManager,
                vibrator,
                keyCount,
                photo,
                loadingState,
                vibrationEnabled,
                transferState,
                currentTotal,
                confirmBeforeTransfer,
                pagerState,
                onTransferStarted,
                transferKey,
                pagerReadyState,
                uploadingState,
                errorState,
                camera,
                context,
                onResult,
                storageViewModel,
                pageIndex,
                sessionId,
            )
        }
    }
}
