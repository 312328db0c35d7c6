/*
 * Bridges a CameraX single-image capture to a suspended coroutine, resuming it with the captured
 * ImageProxy, or with null when capture fails.
 */
package app.camera4

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class CaptureCallback(
    private val continuation: CancellableContinuation<ImageProxy?>,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        // A cancelled waiter can never take ownership of the image, so it is closed here to free
        // its buffer.
        if (continuation.isActive) continuation.resume(image) else image.close()
    }

    override fun onError(exception: ImageCaptureException) {
        FileLogger.e("DeviceCameraSource", "前置摄像头拍摄失败", exception)
        if (continuation.isActive) continuation.resume(null)
    }
}
