/*
 * Switches the photo scan to another storage ID on the current camera. It checks that the monitor,
 * the session and the session's scheduler are all ready, and any failed check or null returns
 * without touching state. It then records the new selection, empties the photo list and raises the
 * loading flag. Last, it hands a ScanPhotosCoroutine, built over those same shared states, to the
 * monitor's launchTask.
 */
package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.model.gallery.CameraMonitor
import app.model.gallery.ProgressState
import app.mtp.importer.PhotoImportController
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.util.FileLogger

internal class CameraSwitchHandler(
    private val cameraSource: CameraMonitor,
    private val transferState: MutableState<PhotoSession?>,
    private val selectedDevice: MutableState<ProgressState?>,
    private val statusState: MutableState<List<PhotoGridItemWithBitmap>>,
    private val loadingState: MutableState<Boolean>,
    private val shareTarget: PhotoImportController,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
    private val retryState: MutableState<String>,
    private val errorState: MutableState<Boolean>,
    private val cancelToken: MutableState<Boolean>
) : (Int) -> Unit {

    override fun invoke(deviceId: Int) {
        if (!cameraSource.isReady()) return
        val state = transferState.value ?: return
        val currentDevice = state.scheduler ?: return
        if (!currentDevice.isReady()) return

        // The ID is logged as eight uppercase hex digits through toUInt, so a negative ID prints
        // unsigned: -1 shows as 0xFFFFFFFF and 65537 as 0x00010001.
        FileLogger.i("TransferActivity", "切换到存储设备: 0x${deviceId.toUInt().toString(16).uppercase().padStart(8, '0')}")
        val selection = ProgressState(currentDevice, deviceId)
        // Selection, cleared list and loading flag are set before launching, and ScanPhotosCoroutine
        // receives these same states.
        selectedDevice.value = selection
        statusState.value = emptyList()
        loadingState.value = true
        val task = ScanPhotosCoroutine(
            selection, shareTarget, deviceId, context, busyState, selectedDevice, transferState,
            retryState, errorState, cancelToken, statusState, loadingState
        )
        // The scan is handed to launchTask rather than run inside invoke.
        cameraSource.launchTask { task() }
    }
}
