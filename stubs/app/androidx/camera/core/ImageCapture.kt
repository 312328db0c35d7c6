// Stand-in for CameraX's ImageCapture (androidx.camera:camera-core), which cannot take pictures on the
// JVM. takePicture reads the front camera's image file (ProcessCameraProvider.frameFile) and hands it to
// the callback as a JPEG ImageProxy; unbound, or with the owner not started, it fails as CameraX does.
package androidx.camera.core

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class ImageCapture private constructor(val captureMode: Int) : UseCase {
    internal var boundOwner: LifecycleOwner? = null

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val owner = boundOwner
        val file = ProcessCameraProvider.frameFile
        executor.execute {
            when {
                owner == null || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ->
                    callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
                file == null || !file.isFile ->
                    callback.onError(ImageCaptureException(ERROR_CAPTURE_FAILED, "No frame", null))
                else -> callback.onCaptureSuccess(JpegProxy(file.readBytes()))
            }
        }
    }

    class Builder {
        private var mode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setCaptureMode(mode: Int): Builder = apply { this.mode = mode }
        fun build(): ImageCapture = ImageCapture(mode)
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) { image.close() }
        open fun onError(exception: ImageCaptureException) {}
    }

    private class JpegProxy(private val bytes: ByteArray) : ImageProxy, ImageInfo, ImageProxy.PlaneProxy {
        private var crop = Rect()
        override fun close() {}
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect() }
        override fun getFormat() = ImageFormat.JPEG
        override fun getHeight() = 0
        override fun getWidth() = 0
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(this)
        override fun getImageInfo(): ImageInfo = this
        override fun getImage(): Image? = null
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = System.nanoTime()
        override fun getRotationDegrees() = 0
        override fun populateExifData(builder: ExifData.Builder) { builder.setOrientationDegrees(0) }
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_CAPTURE_FAILED = 2
        const val ERROR_INVALID_CAMERA = 4
    }
}
