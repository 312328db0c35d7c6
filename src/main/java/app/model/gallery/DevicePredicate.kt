package app.model.gallery

import android.hardware.usb.UsbDevice
import app.camera.session.CameraManager
import kotlinx.coroutines.Job

/**
 * Binds an MTP import to the camera it was started for: the USB device, the job that owns the
 * import (the binding holds while it runs), the PTP session that stays in charge of the device
 * (Lumix keeps its own session), and what to do when the device goes away.
 */
class DevicePredicate(
    val device: UsbDevice,
    val job: Job,
    val cameraManager: CameraManager?,
    val onDetached: () -> Unit,
) {
    /** Same device as the one bound here (a re-enumerated camera gets a new device name). */
    fun match(candidate: UsbDevice): Boolean =
        candidate.deviceName == device.deviceName &&
            candidate.vendorId == device.vendorId && candidate.productId == device.productId

    /** The import this binding belongs to is still running. */
    fun test(): Boolean = job.isActive

    fun isReady(): Boolean = test()

    fun isActive(): Boolean = test()
}
