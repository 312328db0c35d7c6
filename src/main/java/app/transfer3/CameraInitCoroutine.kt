/*
 * Runs a delayed USB camera start-up, then attaches a ScreenContentLambda2, built from the scope,
 * import helper, status state and camera session, to the hosting TransferActivity's
 * photoImportManager. The lambda is attached whether camera init returned or was skipped. It is
 * not attached if the coroutine itself was cancelled or init threw any other exception.
 */
package app.transfer3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.initCamera
import app.ui.transfer.ScreenContentLambda2
import com.example.paimalink.TransferActivity
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal class CameraInitCoroutine(
    private val enableCamera: Boolean,
    private val cameraController: UsbCameraSession,
    private val cameraCallback: () -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val importHelper: PhotoCacheManager,
    private val statusState: MutableState<List<GridPhotoItem>>
) {
    suspend fun run() {
        // Cancellation during this half-second wait ends run before anything is initialised or
        // attached.
        delay(500)
        if (enableCamera) {
            FileLogger.i("TransferActivity", "开始初始化相机...")
            try {
                // Only a CancellationException is caught, so any other failure from init
                // propagates and skips the wiring below.
                cameraController.initCamera(cameraCallback)
            } catch (e: CancellationException) {
                FileLogger.i("TransferActivity", "相机初始化被取消（用户退出页面）")
                // Only a cancelled screen stops here; a stopped command channel still wires the import helper.
                currentCoroutineContext().ensureActive()
            }
        } else {
            FileLogger.i("TransferActivity", "USB Intent 已交由 USBConnectionHandler 处理，跳过自动扫描初始化")
        }
        (context as? TransferActivity)?.apply {
            val lambda = ScreenContentLambda2(scope, context, importHelper, statusState, cameraController)
            photoImportManager.gson = lambda
        }
    }
}
