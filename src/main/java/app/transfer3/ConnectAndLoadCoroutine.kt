package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.model.gallery.CameraMonitor
import app.model.gallery.MtpSession
import app.mtp.importer.PhotoImportController
import com.example.paimalink.ui.screen.PhotoGridItem
import kotlinx.coroutines.coroutineScope

/**
 * MTP 渐进式导入协程
 */
class ConnectAndLoadCoroutine(
    private val mtpSession: MtpSession,
    private val cameraMonitor: CameraMonitor,
    private val mtpRepository: PhotoImportController,
    private val isLoading: MutableState<Boolean>,
    private val isMtpMode: MutableState<Boolean>,
    private val isImporting: MutableState<Boolean>,
    private val importProgress: MutableState<*>,
    private val importResult: MutableState<*>,
    private val selectedCameraId: MutableState<String?>,
    private val photos: MutableState<List<PhotoGridItem>>,
    private val connectionState: MutableState<*>,
    private val showProgress: MutableState<Boolean>,
    private val importState: MutableState<*>,
    private val context: Context,
) : suspend () -> Unit {

    /**
     * Runs the progressive import on the MTP session, then reconnects the camera monitor only when
     * the import reports success.
     */
    override suspend fun invoke() {
        val imported = importPhotosProgressively(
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
        // When the import returns false, the reconnect is skipped entirely.
        if (!imported) return
        // invoke does not return until this block completes.
        coroutineScope {
            cameraMonitor.reconnect { }
        }
    }
}
