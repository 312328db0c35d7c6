/*
 * Runs one of eight suspend tasks chosen by an integer kind, casting the single data object to the
 * type that kind expects and returning the task's result. Kinds 2 and 6 move their blocking calls
 * onto the IO dispatcher, and kind 3 waits 100 ms before its step runs. Kind 6 chains capture,
 * wait and fetch, while every kind outside 0 to 6 falls through to the camera-session branch.
 */
package app.privario.ui

import app.camera.UsbCameraSession
import app.camera.session.SaveTargetController
import app.camera3.CloudPrintRepository
import app.camera3.DeviceReportManager
import app.camera3.PhoneGalleryManager
import app.pages.LiveViewController
import app.pages.PhotoWaitCoroutine
import com.example.paimalink.api.GalleryApiService
import com.example.paimalink.ui.screen.MultiStepSuspendLambda
import com.example.paimalink.util.FileLogger

import app.camera.initCamera
import app.pages.fetchLatestPhoto
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Suspend lambda shared by several callers; [kind] selects which task runs on [data]. */
class PrivaRioSuspendLambda(
    @JvmField val data: Any?,
    completion: Continuation<*>?,
    @JvmField val kind: Int,
) : suspend () -> Any? {

    /** Every run starts from the beginning of its kind's task. */
    override suspend fun invoke(): Any? =
        when (kind) {
            // Each branch casts data without a check, so passing an object of the wrong type for
            // the kind throws ClassCastException.
            0 -> (data as GalleryApiService).getPrivaRioTemplates()
            1 -> (data as SaveTargetController).invoker.invoke(37898, intArrayOf(134217872), null, true)
            2 -> withContext(Dispatchers.IO) { (data as DeviceReportManager).reportPendingCameraRecords() }
            3 -> {
                delay(100L)
                (data as MultiStepSuspendLambda).run()
            }
            4 -> (data as PhoneGalleryManager).apiService.getPhoneGalleries(null, 50)
            5 -> (data as CloudPrintRepository).api.getPrivaRioPrintPresets()
            // Capture, wait for the photo to be ready, then fetch it.
            6 -> {
                val controller = data as LiveViewController
                FileLogger.i(
                    "PrivaRioCameraController",
                    "📷 发送LiveView拍摄命令（InitiateCaptureReclnMedia）",
                )
                if (!controller.cameraSession.triggerRemoteCapture()) {
                    FileLogger.e(
                        "PrivaRioCameraController",
                        "❌ LiveView拍摄失败",
                    )
                    // A rejected capture ends the task here with null, and both the wait and the
                    // fetch are skipped.
                    null
                } else {
                    FileLogger.i(
                        "PrivaRioCameraController",
                        "⏳ 等待照片就绪...",
                    )
                    // The Boolean result of the wait only decides whether a warning is logged.
                    val waited = withContext(Dispatchers.IO) { PhotoWaitCoroutine(controller, 1).invoke() }
                    if (!waited) {
                        FileLogger.w(
                            "PrivaRioCameraController",
                            "⚠️ 等待照片超时",
                        )
                    }
                    // The fetch runs even when the wait returned false, and its result becomes the
                    // task's result.
                    withContext(Dispatchers.IO) { controller.fetchLatestPhoto() }
                }
            }
            else -> {
                // Returns true when the camera is already connected or was connected now.
                val session = data as UsbCameraSession
                // A live session counts as connected, and initCamera is skipped.
                if (session.activeSession != null) true else session.initCamera(null)
            }
        }
}
