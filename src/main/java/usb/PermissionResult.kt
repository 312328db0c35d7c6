package usb

import android.hardware.usb.UsbDevice

/**
 * USB权限结果
 */
data class PermissionResult(
    val device: UsbDevice?,
    val granted: Boolean,
    val requestDeviceName: String?,
    val requestOwner: String?,
    val requestGeneration: Long?,
    val requestAttemptId: Long?,
    val requestAttemptNumber: Int?
)
