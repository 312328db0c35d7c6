/*
 * Runs one MTP import session from start to teardown. It opens the camera connection, marks the UI
 * as importing and then runs ConnectAndLoadCoroutine, waiting for it to finish. The finally block
 * always resets the shared UI flags, clears the photo list and the selected storage, and
 * disconnects the camera, whether loading succeeded, failed or was cancelled. Cancellation is
 * rethrown so the coroutine ends normally. Any other exception is logged and shown in a toast,
 * then reaches the same cleanup.
 */
package app.transfer3

import android.content.Context
import android.hardware.usb.UsbDevice
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.session.CameraManager
import app.model.gallery.CameraMonitor
import app.model.gallery.MtpDeviceManager
import app.mtp.importer.PhotoImportController
import app.model.gallery.ProgressState
import com.example.paimalink.ui.screen.MtpStorageInfo
import com.example.paimalink.ui.screen.PhotoGridItemWithBitmap
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * MTP模式导入任务
 */
internal class MtpImportCoroutine(
    private val cameraManager: CameraManager?,
    private val usbDevice: UsbDevice?,
    private val context: Context,
    private val cameraSession: UsbCameraSession,
    private val scope: CoroutineScope,
    private val deviceManager: MtpDeviceManager,
    private val connectionState: MutableState<PhotoSession?>,
    private val isImporting: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val cameraMonitor: CameraMonitor,
    private val mtpRepository: PhotoImportController,
    private val isLoading: MutableState<Boolean>,
    private val isMtpMode: MutableState<Boolean>,
    private val importProgress: MutableState<String>,
    private val importResult: MutableState<List<MtpStorageInfo>>,
    private val selectedCameraId: MutableState<ProgressState?>,
    private val photos: MutableState<List<PhotoGridItemWithBitmap>>,
    private val showProgress: MutableState<Boolean>,
    private val importState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        // Declared outside try so finally can hand it to disconnectCamera. It is still null
        // there if openCameraConnection throws.
        var session: PhotoSession? = null
        try {
            session = openCameraConnection(cameraSession, scope, deviceManager, connectionState, cameraManager, usbDevice)
            // If the session has no scheduler, checkNotNull throws IllegalStateException. The
            // generic catch below handles it, and finally still disconnects the session that was
            // just opened.
            val mtpSession = checkNotNull(session.scheduler)

            isImporting.value = true
            statusMessage.value = "正在连接 MTP 设备..."

            val loadTask = ConnectAndLoadCoroutine(
                mtpSession,
                cameraMonitor,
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
                context
            )
            // Waiting here keeps the try block open until loading and any child coroutines finish,
            // so the finally reset never runs while thumbnails are still being written into
            // photos.
            coroutineScope {
                loadTask()
            }
        } catch (e: CancellationException) {
            // kotlinx cancellation is this same JVM type. Rethrowing it before the generic catch
            // stops a cancelled import from being reported as a failure toast.
            throw e
        } catch (e: Exception) {
            FileLogger.e("TransferActivity", "MTP 渐进式导入异常", e)
            isLoading.value = false
            isImporting.value = false
            Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
            FileLogger.i("TransferActivity", "MTP导入异常，恢复PTP所有权")
        } finally {
            // 清理状态 / 恢复 PTP 所有权
            isMtpMode.value = false
            isLoading.value = false
            isImporting.value = false
            photos.value = emptyList()
            selectedCameraId.value = null
            showProgress.value = false
            clearSelected(importState)
            // Disconnect runs last, after every UI flag has been cleared, so the UI is already out
            // of MTP mode when ownership goes back.
            disconnectCamera(cameraSession, context, connectionState, session)
        }
    }
}
