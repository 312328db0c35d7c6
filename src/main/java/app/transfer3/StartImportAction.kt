/*
 * Click handler for the import button. It checks state synchronously and then passes the selected
 * photos to cameraMonitor.launchImport as a block that calls mtpImportCoroutine with all of the
 * shared state. Any failed guard returns silently with no message: no storage selected, camera
 * monitor not ready, connection no longer current, or an import already marked running. Nothing
 * here sets isImporting, so the guard depends on the import itself setting that flag.
 */
package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.model.gallery.CameraMonitor
import app.model.gallery.ProgressState
import app.mtp.importer.PhotoImportController
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope

/**
 * 点击"导入"按钮的回调
 */
internal class StartImportAction(
    private val cameraMonitor: CameraMonitor,
    private val selectedStorage: MutableState<ProgressState?>,
    private val isConnected: MutableState<Boolean>,
    private val connectedDevice: MutableState<PhotoSession?>,
    private val isImporting: MutableState<Boolean>,
    private val photos: MutableState<List<PhotoGridItemWithBitmap>>,
    private val mtpRepository: PhotoImportController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val importProgress: MutableState<String>,
    private val importResult: MutableState<List<GridPhotoItem>>,
    private val cameraSession: UsbCameraSession,
    private val importTarget: MutableState<Boolean>,
    private val selectedCameraId: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // The storage captured here is used both for the connection check and as the import
        // target, so both refer to the same selection.
        val storage = selectedStorage.value ?: return
        if (!cameraMonitor.isReady()) return
        if (!isActiveConnection(isConnected, selectedStorage, connectedDevice, storage)) return

        // While an import is marked running, repeated clicks return here instead of starting a
        // second import.
        if (isImporting.value) return

        // An empty selection is not rejected. It is logged as 0 photos and still handed to the
        // import.
        val selectedPhotos = photos.value.filter { it.isSelected }
        FileLogger.i("TransferActivity", "开始导入 ${selectedPhotos.size} 张照片")

        cameraMonitor.launchImport {
            // The list is copied into a new ArrayList as it stood at click time, so later
            // selection changes or new values in photos do not change what gets imported.
            mtpImportCoroutine(
                storage,
                mtpRepository,
                ArrayList(selectedPhotos),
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
        }
    }
}
