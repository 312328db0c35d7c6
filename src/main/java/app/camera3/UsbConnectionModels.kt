package app.camera3

import android.hardware.usb.UsbDevice

/** Phases of the USB coordinator. handleAttached keeps ordinals 4 and 6 when an attach must wait. */
enum class ConnectionPhase { IDLE, DEBOUNCING, CONNECTING, CONNECTED, WAITING_PERMISSION, WAITING_SONY_MODE, DISCONNECTING }

enum class UsbEventType { ATTACHED, DETACHED }

/** The device a connection, a permission request or a cleanup belongs to. */
data class UsbDeviceInfo(
    val vendorId: Int,
    val productId: Int,
    val deviceName: String,
    val serialNumber: String?,
    val deviceId: Int,
    val generation: Long
) {
    companion object {
        fun of(device: UsbDevice, generation: Long) = UsbDeviceInfo(
            device.vendorId, device.productId, device.deviceName,
            runCatching { device.serialNumber }.getOrNull(), device.deviceId, generation
        )
    }
}

data class ConnectAttempt(val generation: Long, val source: String, val startedAtMs: Long)

class PendingConnection(val device: UsbDevice, val attempt: ConnectAttempt)

data class CleanupRequest(val generation: Long, val deviceName: String?, val startedAtMs: Long)

/** Limited reconnect after a dead transport: which device, how many tries, the last event. */
class ReconnectTracker {
    var deviceKey: String? = null
    var attempts: Int = 0
    var lastEvent: TransportDeadEvent? = null
}
