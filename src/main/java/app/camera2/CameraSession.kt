package app.camera2

import android.content.Context
import android.graphics.Bitmap
import app.camera.UsbCameraSession
import app.camera.UsbDeviceIdentity
import app.camera.sony.ConnectMode
import app.model.gallery.MtpDeviceManager
import app.model.gallery.PhotoFetcher
import app.camera.PhotoInfo
import app.mtp.fallback.FallbackReason
import app.mtp.fallback.FallbackRequest
import app.mtp.fallback.MtpFallbackRunner
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CameraSession(
    context: Context,
    private val cameraService: UsbCameraSession,
    connectMode: ConnectMode,
    productId: Int,
    libraryFallbackVerified: Boolean,
) {
    var connection: UsbDeviceIdentity? = null

    var timestamp: Long = 0L
    private val libraryManager = MtpDeviceManager(context)
    private val fallbackRequest = FallbackRequest(
        reason = FallbackReason.PTP_LIBRARY_UNAVAILABLE,
        connectMode = connectMode,
        usbProductId = productId,
        libraryFallbackVerified = libraryFallbackVerified,
    )
    /**
     * Each check needs both the request's own flag and an OK camera connection. runCatching keeps
     * a failed PTP resume from propagating out of the fallback runner.
     */
    private val fallbackRunner = MtpFallbackRunner(
        isUsbReady = { fallbackRequest.fallbackRouteReady && cameraService.lastConnection3.state == Connection.State.OK },
        isPtpReady = { fallbackRequest.ptpReady && cameraService.lastConnection3.state == Connection.State.OK },
        closeLibrary = libraryManager::disconnect,
        resumePtp = { runCatching { cameraService.notices().resumeAfterFallback() } },
    )

    /**
     * Returns the thumbnail as PNG bytes, or null when fetching or compression fails. The bitmap
     * is recycled even if compression throws.
     */
    suspend fun loadThumbnail(photo: PhotoInfo): ByteArray? {
        // The fetch runs on the IO dispatcher so the caller's thread never blocks on the device.
        val bitmap = withContext(Dispatchers.IO) { PhotoFetcher(photo, libraryManager).getThumb() } ?: return null
        return try {
            ByteArrayOutputStream().use { stream -> if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) stream.toByteArray() else null }
        } finally { bitmap.recycle() }
    }
}
