package app.camera3

/** Why a USB camera's transport ended, as MediaUploadHelper.diagnoseUsbDisconnect reads the bus. */
enum class UsbDisconnectCause {
    SNAPSHOT_UNAVAILABLE,
    DETACH_BROADCAST_DEVICE_STILL_PRESENT,
    TRANSPORT_FAILURE_PERMISSION_LOST,
    TRANSPORT_FAILURE_DEVICE_PRESENT,
    OS_DEVICE_REENUMERATED,
    OS_DEVICE_REMOVED,
    TRANSPORT_FAILURE_DEVICE_ABSENT,
}

/** One attached device at the moment of the check; hasPermission is null when it could not be read. */
data class UsbDeviceSnapshot(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val hasPermission: Boolean?,
)

/** The lost device, what the bus listed at timestampMs, and the cause read from it. */
data class UsbDisconnectReport(
    val source: UsbTrigger,
    val cause: UsbDisconnectCause,
    val timestampMs: Long,
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val devicePresent: Boolean,
    val hasPermission: Boolean?,
    val sameIdDeviceNames: List<String>,
    val snapshots: List<UsbDeviceSnapshot>,
    val snapshotError: String?,
)
