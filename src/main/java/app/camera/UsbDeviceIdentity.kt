/*
 * Records the connected USB device and the time it connected.
 */
package app.camera

import android.hardware.usb.UsbDevice

// 保存当前USB通道身份
internal class UsbDeviceIdentity(
    val device: UsbDevice,
    val connectedAt: Long,
    val deviceName: String?
) {
    /**
     * Matches by device name plus vendor and product ids, so a different UsbDevice object with
     * those same values still matches.
     */
    fun matches(other: UsbDevice): Boolean {
        return deviceName == other.deviceName &&
            device.vendorId == other.vendorId &&
            device.productId == other.productId
    }
}
