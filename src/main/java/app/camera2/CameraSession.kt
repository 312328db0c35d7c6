package app.camera2

import android.content.Context
import android.graphics.Bitmap
import app.camera.UsbCameraSession
import app.camera.UsbDeviceIdentity
import app.mtp.fallback.PtpOwnershipToken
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
    internal val cameraService: UsbCameraSession,
    connectMode: ConnectMode,
    productId: Int,
    libraryFallbackVerified: Boolean,
) {
    var connection: UsbDeviceIdentity? = null

    var timestamp: Long = 0L
    internal val libraryManager = MtpDeviceManager(context)
    private val fallbackRequest = FallbackRequest(
        reason = FallbackReason.PTP_LIBRARY_UNAVAILABLE,
        connectMode = connectMode,
        productId = productId,
        libraryFallbackVerified = libraryFallbackVerified,
    )
    /**
     * PTP is released to hand the camera to the MTP library, which opens only after a recorded
     * handoff. Cleanup closes the library, then resumes PTP; runCatching keeps a failed PTP resume
     * from propagating out of the fallback runner.
     */
    private val fallbackRunner = MtpFallbackRunner(
        ptpAcquire = { UsbConnectionCheck(0, this).invoke() as PtpOwnershipToken? },
        mtpConnect = { UsbConnectionCheck(1, this).invoke() as Boolean },
        dispatcher = Dispatchers.IO,
        cleanupHandler = {
            libraryManager.disconnect()
            runCatching { cameraService.restorePtpSession(cameraService.activeSession) }
        },
    )

    /** Runs [block] on the MTP library inside the PTP-to-MTP fallback. */
    suspend fun <T> withLibrary(block: suspend (MtpDeviceManager) -> T): T =
        fallbackRunner.run(fallbackRequest) { block(libraryManager) }

    /**
     * Returns the thumbnail as PNG bytes, or null when fetching or compression fails. The bitmap
     * is recycled even if compression throws.
     */
    suspend fun loadThumbnail(photo: PhotoInfo): ByteArray? {
        // The fetch runs on the IO dispatcher so the caller's thread never blocks on the device.
        val bitmap = withContext(Dispatchers.IO) { PhotoFetcher(1, libraryManager, photo).fetch() as? Bitmap } ?: return null
        return try {
            ByteArrayOutputStream().use { stream -> if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) stream.toByteArray() else null }
        } finally { bitmap.recycle() }
    }
}
