package app.transfer3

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
}
