package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.camera.DeviceSelection3
import app.camera.PhotoSource
import app.mtp.importer.PhotoImportController
import com.example.paimalink.util.FileLogger

class CameraSwitchHandler(
    private val cameraSource: PhotoSource,
    private val transferState: MutableState<CameraSession3?>,
    private val selectedDevice: MutableState<DeviceSelection3?>,
    private val statusState: MutableState<List<*>>,
    private val loadingState: MutableState<Boolean>,
    private val shareTarget: PhotoImportController,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
    private val retryState: MutableState<Int>,
    private val errorState: MutableState<String?>,
    private val cancelToken: MutableState<Any?>
) : (Int) -> Unit {

    /**
     * Switches to storage deviceId. The call is ignored if the source is not ready, there is no
     * session or monitor, or the monitor is inactive.
     */
    override fun invoke(deviceId: Int) {
        if (!cameraSource.isReady()) return
        val state = transferState.value ?: return
        val currentDevice = state.cameraMonitor ?: return
        if (!currentDevice.isActive()) return

        // Prints the unsigned value as 8 uppercase hex digits: 65537 gives 0x00010001, and -1
        // gives 0xFFFFFFFF.
        FileLogger.i("TransferActivity", "切换到存储设备: 0x${deviceId.toUInt().toString(16).uppercase().padStart(8, '0')}")
        val selection = DeviceSelection3(currentDevice, deviceId)
        // Selection, cleared list and loading flag are set before launching, and StorageSwitchTask
        // receives these same states.
        selectedDevice.value = selection
        statusState.value = emptyList<Any>()
        loadingState.value = true
        cameraSource.launch(
            StorageSwitchTask(
                selection, shareTarget, deviceId, context, busyState, selectedDevice, transferState,
                retryState, errorState, cancelToken, statusState, loadingState
            )
        )
    }
}
