/*
 * Starts a streaming import from the camera's storage card when the user picks that option. The
 * click handler picks the USB device and marks the import as preparing. It then runs runMtpImport
 * inside the repository's import job, passing it the importer, the preferences and the state
 * holders it updates.
 */
package app.transfer3

import android.content.Context
import app.camera.cache.GridPhotoItem
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import androidx.compose.runtime.MutableState
import com.example.paimalink.util.FileLogger
import app.camera.UsbCameraSession
import app.model.gallery.MtpDeviceManager
import app.model.gallery.CameraMonitor
import app.mtp.importer.ImportState
import app.mtp.importer.PhotoImporter
import kotlinx.coroutines.CoroutineScope
import screens.runMtpImport

/**
 * 从存储卡直接导入（流式导入）的点击回调
 */
internal class StorageImportAction(
    private val storageRepository: CameraMonitor,
    private val cameraService: UsbCameraSession,
    private val deviceProvider: MtpDeviceManager,
    private val context: Context,
    private val importStatus: MutableState<ImportState>,
    private val scope: CoroutineScope,
    private val importingFlag: MutableState<PhotoSession?>,
    private val photoImporter: PhotoImporter,
    private val prefs: SharedPreferences,
    private val pendingFlag: MutableState<List<GridPhotoItem>>
) : () -> Unit {

    /**
     * Nothing happens unless requestSonyLegacyMtp allows it. A click while an earlier import job is still
     * running is ignored, so two imports never run at once.
     */
    override fun invoke() {
        if (requestSonyLegacyMtp(cameraService, context)) {
            val importJob = storageRepository.importJob
            // 没有正在进行的导入任务时才启动新的导入
            if (importJob == null || importJob.isCompleted) {
                // Prefers the active session's device and falls back to the first device listed by
                // deviceProvider; usbDevice may be null if none is found, and mtpDevice is passed
                // as is.
                val mtpDevice = cameraService.activeSession
                val usbDevice: UsbDevice? = if (mtpDevice != null) mtpDevice.device
                    else deviceProvider.listDevices().firstOrNull()
                FileLogger.i("TransferActivity", "用户选择从存储卡直接导入（流式导入）")
                // The preparing state is shown before the job starts, so the screen reacts at once
                // while device detection is still pending.
                importStatus.value =
                    ImportState(isPreparing = true, deviceName = "相机存储卡")
                storageRepository.launchImport {
                    // All state holders are passed through; importStatus is the same object set to
                    // preparing just above.
                    runMtpImport(
                        cameraService,
                        usbDevice,
                        context,
                        mtpDevice,
                        scope,
                        deviceProvider,
                        photoImporter,
                        prefs,
                        importingFlag,
                        pendingFlag,
                        importStatus
                    )
                }
            }
        }
    }
}
