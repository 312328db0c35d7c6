/*
 * Runs an MTP import of the selected photos and applies the outcome to Compose state.
 * mtpImportCoroutine checks the connection and runs MtpImportCoroutine with a progress callback.
 * It then merges new photos into the gallery and either keeps failed photos selected for a retry
 * or clears the selection and calls finishImport, showing a toast in each case. After each
 * suspension or failure it rechecks isActiveConnection and returns silently if the check fails,
 * leaving state untouched. MtpImportProgressCallback applies the same check before it posts
 * progress text.
 */
package app.transfer3

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.cache.identityOf
import app.model.gallery.CameraMonitor
import app.model.gallery.ProgressState
import app.mtp.importer.MtpImportCoroutine
import app.mtp.importer.PhotoImportController
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal suspend fun mtpImportCoroutine(
    photoGridState: ProgressState,
    importRepository: PhotoImportController,
    selectedPhotos: ArrayList<PhotoGridItemWithBitmap>,
    context: Context,
    isLoading: MutableState<Boolean>,
    connectionState: MutableState<ProgressState?>,
    sessionState: MutableState<PhotoSession?>,
    isImporting: MutableState<Boolean>,
    dialogScope: CoroutineScope,
    importProgress: MutableState<String>,
    globalState: CameraMonitor,
    galleryItems: MutableState<List<GridPhotoItem>>,
    cameraService: UsbCameraSession,
    photoItems: MutableState<List<PhotoGridItemWithBitmap>>,
    isSelectionMode: MutableState<Boolean>,
    showImportConfirm: MutableState<Boolean>
) {
    // Returns before isImporting is set, so a stale connection never shows an import as running.
    if (!isActiveConnection(isLoading, connectionState, sessionState, photoGridState)) {
        return
    }
    try {
        isImporting.value = true

        val result = MtpImportCoroutine(
            selectedPhotos,
            importRepository,
            MtpImportProgressCallback(
                dialogScope,
                photoGridState,
                isLoading,
                connectionState,
                sessionState,
                importProgress
            )
        ).run()

        // A value means the run completed with imported and failed lists. The elvis branch handles
        // a failed Result by reporting its exception.
        result.getOrNull()?.let { importResult ->
            if (!isActiveConnection(isLoading, connectionState, sessionState, photoGridState)) {
                return
            }

            val importedPhotos = importResult.imported
            val failedPhotos = importResult.failed

            if (importedPhotos.isNotEmpty()) {
                // Skips photos whose identityOf already matches a gallery item and puts the new
                // ones first: gallery [A, B] plus imported [B, C] becomes [C, A, B].
                val newItems = importedPhotos.filter { item ->
                    galleryItems.value.none { identityOf(it) == identityOf(item) }
                }
                refreshLumixGalleryItems(cameraService, galleryItems, newItems + galleryItems.value)
            }

            isImporting.value = false

            // 检查剩余的照片
            if (failedPhotos.isNotEmpty()) {
                // 还有未导入的照片
                photoItems.value =
                    photoItems.value.map { it.copy(isSelected = failedPhotos.contains(it.photoInfo)) }
                Toast.makeText(
                    context,
                    "已导入 ${importedPhotos.size} 张，${failedPhotos.size} 张失败，可重试",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // 全部导入完成
                isLoading.value = false
                photoItems.value = emptyList()
                isSelectionMode.value = false
                showImportConfirm.value = false

                Toast.makeText(
                    context,
                    "成功导入 ${importedPhotos.size} 张照片",
                    Toast.LENGTH_SHORT
                ).show()

                FileLogger.i("TransferActivity", "✓ MTP 导入完成，恢复PTP所有权")
                globalState.finishImport()
            }
        } ?: run {
            if (!isActiveConnection(isLoading, connectionState, sessionState, photoGridState)) {
                return
            }
            isImporting.value = false
            val exception = result.exceptionOrNull()
            Toast.makeText(context, "导入失败: ${exception?.message}", Toast.LENGTH_SHORT).show()
            FileLogger.e("TransferActivity", "MTP 导入失败", exception)
        }

    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as an
        // import failure.
        throw e
    } catch (e: Exception) {
        if (!isActiveConnection(isLoading, connectionState, sessionState, photoGridState)) {
            return
        }
        FileLogger.e("TransferActivity", "MTP 导入异常", e)
        isImporting.value = false
        Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

/** Shows the import's "n/total" progress text while the storage it was started for is still open. */
internal class MtpImportProgressCallback(
    private val scope: CoroutineScope,
    private val storage: ProgressState,
    private val isConnected: MutableState<Boolean>,
    private val selectedStorage: MutableState<ProgressState?>,
    private val connectedDevice: MutableState<PhotoSession?>,
    private val importProgress: MutableState<String>
) : (Int, Int, String) -> Unit {
    /**
     * current and total are unused. Each call launches a coroutine on the given scope and writes
     * only the message.
     */
    override fun invoke(current: Int, total: Int, message: String) {
        scope.launch {
            if (isActiveConnection(isConnected, selectedStorage, connectedDevice, storage)) {
                importProgress.value = message
            }
        }
    }
}
