package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.model.gallery.CameraMonitor
import app.model.gallery.StorageInfo
import app.mtp.importer.PhotoImportController
import com.example.paimalink.ui.screen.PhotoGridItem
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope

/**
 * 点击"导入"按钮的回调
 */
class StartImportAction(
    private val cameraMonitor: CameraMonitor,
    private val selectedStorage: MutableState<StorageInfo?>,
    private val isConnected: MutableState<*>,
    private val connectedDevice: MutableState<*>,
    private val isImporting: MutableState<Boolean>,
    private val photos: MutableState<List<PhotoGridItem>>,
    private val mtpRepository: PhotoImportController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val importProgress: MutableState<*>,
    private val importResult: MutableState<*>,
    private val cameraSession: UsbCameraSession,
    private val importTarget: MutableState<*>,
    private val selectedCameraId: MutableState<*>
) : () -> Unit {

    /**
     * Each guard below returns silently, so a tap with no storage, no import permission, a stale
     * connection or an import already running does nothing and logs nothing.
     */
    override fun invoke() {
        val storage = selectedStorage.value ?: return
        if (!cameraMonitor.canImport()) return
        // The captured storage must still pass the same connection check that ScanPhotosCoroutine
        // uses, or no import starts.
        if (!isActiveConnection(isConnected, selectedStorage, connectedDevice, storage)) return

        if (isImporting.value) return

        // Only items marked isSelected are passed. An empty selection still starts the task and
        // logs a count of 0.
        val selectedPhotos = photos.value.filter { it.isSelected }
        FileLogger.i("TransferActivity", "开始导入 ${selectedPhotos.size} 张照片")

        cameraMonitor.runImport(
            ImportSelectedPhotosTask(
                storage,
                mtpRepository,
                selectedPhotos,
                context,
                isConnected,
                selectedStorage,
                connectedDevice,
                isImporting,
                scope,
                importProgress,
                cameraMonitor,
                importResult,
                cameraSession,
                photos,
                importTarget,
                selectedCameraId
            )
        )
    }
}
