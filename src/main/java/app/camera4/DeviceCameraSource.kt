/*
 * Drives the front camera through CameraX as a FrameSource and publishes readiness through a state
 * flow. ensureCameraReady must run first, because it obtains and caches the camera provider that
 * configure and binding depend on. Each captureFrame suspends until CaptureCallback resumes it,
 * then ProxyToBitmap decodes the image off the main thread. clearState unbinds but keeps the
 * provider, while release also drops it, so the next ensureCameraReady fetches it again.
 */
package app.camera4

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class DeviceCameraSource(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner? = null,
) : FrameSource {
    /**
     * Starts idle, becomes Ready only after a successful ensureCameraReady, and returns to idle on
     * clearState or release.
     */
    val state = MutableStateFlow<FrameState>(IdleState)
    override val frames = state.asStateFlow()

    private val preview = Preview.Builder().build()
    private val imageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
        .build()
    private var cameraProvider: ProcessCameraProvider? = null

    override suspend fun ensureCameraReady(): Boolean {
        // A cached provider skips the asynchronous lookup; a failing future resumes with null,
        // which makes the method return false.
        val provider = cameraProvider ?: suspendCancellableCoroutine<ProcessCameraProvider?> { continuation ->
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                try {
                    continuation.resume(providerFuture.get())
                } catch (throwable: Throwable) {
                    continuation.resume(null)
                }
            }, ContextCompat.getMainExecutor(context))
        } ?: return false
        cameraProvider = provider

        val selector = CameraSelector.DEFAULT_FRONT_CAMERA
        return if (provider.hasCamera(selector)) {
            // Preview and capture run while the activity's lifecycle is started.
            lifecycleOwner?.let { provider.bindToLifecycle(it, selector, preview, imageCapture) }
            state.value = Ready(this)
            true
        } else {
            FileLogger.w("DeviceCameraSource", "设备没有前置摄像头")
            false
        }
    }

    /** The viewfinder: a PreviewView fed by the preview use case, bound with capture to [lifecycleOwner]. */
    fun configure(context: Context, lifecycleOwner: LifecycleOwner): View {
        val view = PreviewView(context)
        preview.setSurfaceProvider(view.surfaceProvider)
        // Binds nothing until ensureCameraReady has cached a provider.
        cameraProvider?.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageCapture)
        return view
    }

    override suspend fun captureFrame(): Bitmap? {
        val imageProxy = suspendCancellableCoroutine<ImageProxy?> { continuation ->
            imageCapture.takePicture(
                ContextCompat.getMainExecutor(context),
                CaptureCallback(continuation),
            )
        }
        // A failed capture yields null; decoding, rotating and mirroring the JPEG runs on the
        // default dispatcher, not the main thread.
        return imageProxy?.let { withContext(Dispatchers.Default) { ProxyToBitmap(it).toBitmap() } }
    }

    override suspend fun clearState() {
        // Unbinding is done on the main thread; the cached provider is kept for a later
        // ensureCameraReady.
        withContext(Dispatchers.Main) { cameraProvider?.unbindAll() }
        state.value = IdleState
    }

    override fun release() {
        cameraProvider?.unbindAll()
        cameraProvider = null
        state.value = IdleState
    }
}
