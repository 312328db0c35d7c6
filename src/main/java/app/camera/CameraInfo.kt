/*
 * Describes a detected USB camera; brand just returns vendor, so both read alike.
 */
package app.camera

import android.hardware.usb.UsbDevice

data class CameraInfo(
    val vendor: CameraBrand,
    val model: String,
    val serialNumber: String?,
    val firmwareVersion: String?,
    val device: UsbDevice
) {
    val brand: CameraBrand get() = vendor
}
