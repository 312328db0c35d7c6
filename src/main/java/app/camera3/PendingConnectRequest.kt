package app.camera3

import android.hardware.usb.UsbDevice

/**
 * 待确认连接请求
 */
data class PendingConnectRequest(
    val device: UsbDevice,
    val stats: WindowStats
)
