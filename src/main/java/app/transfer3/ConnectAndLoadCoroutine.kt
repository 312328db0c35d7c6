/*
 * Runs MTP thumbnail collection and, only if that reports success, asks the camera monitor to
 * reconnect. As a suspend function object, it is started by calling it. It passes the session and
 * all of its shared Compose state holders unchanged to collectMtpThumbnails, so that call and the
 * UI read and write the same state objects.
 */
package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.model.gallery.CameraMonitor
import app.model.gallery.DevicePredicate
import app.model.gallery.ProgressState
import app.mtp.importer.PhotoImportController
import com.example.paimalink.ui.screen.MtpStorageInfo
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import kotlinx.coroutines.coroutineScope

/**
 * MTP 渐进式导入协程
 */
internal class ConnectAndLoadCoroutine(
    private val mtpSession: DevicePredicate,
    private val cameraMonitor: CameraMonitor,
    private val mtpRepository: PhotoImportController,
    private val isLoading: MutableState<Boolean>,
    private val isMtpMode: MutableState<Boolean>,
    private val isImporting: MutableState<Boolean>,
    private val importProgress: MutableState<String>,
    private val importResult: MutableState<List<MtpStorageInfo>>,
    private val selectedCameraId: MutableState<ProgressState?>,
    private val photos: MutableState<List<PhotoGridItemWithBitmap>>,
    private val connectionState: MutableState<PhotoSession?>,
    private val showProgress: MutableState<Boolean>,
    private val importState: MutableState<Boolean>,
    private val context: Context,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val imported = collectMtpThumbnails(
            mtpRepository,
            isLoading,
            isMtpMode,
            isImporting,
            importProgress,
            importResult,
            selectedCameraId,
            photos,
            connectionState,
            showProgress,
            importState,
            context,
            mtpSession
        )
        // A false result from collectMtpThumbnails ends the call here, so reconnect runs only
        // after a successful collection.
        if (!imported) return
        // The empty lambda passes no reconnect callback. coroutineScope makes invoke return only
        // after any children started in this block have finished.
        coroutineScope {
            cameraMonitor.reconnect { }
        }
    }
}
