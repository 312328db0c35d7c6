package app.transfer3

import android.content.Context
import app.camera.UsbCameraSession
import app.camera.UsbDeviceIdentity
import app.camera.session.CameraManager
import app.model.gallery.DevicePredicate
import app.model.gallery.MtpDeviceManager

internal class PhotoSession(
    val store: CameraManager?,
    val native: MtpDeviceManager,
    val scheduler: DevicePredicate?,
    val pageCursor: UsbDeviceIdentity?
) {
    /**
     * Starts false. Nothing in this class sets it, so callers own the flag.
     */
    var dirty: Boolean = false

    /** Closes the MTP side, then runs the binding's detach step, which hands the camera back to PTP. */
    suspend fun release(camera: UsbCameraSession, appContext: Context) {
        native.disconnect()
        scheduler?.onDetached?.invoke()
    }
}
