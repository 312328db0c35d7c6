package app.camera3

internal data class UsbDisconnectEvidence(
    val trigger: UsbTrigger,
    val conclusion: ConnectionConclusion,
    val observedAtMs: Long,
    val targetDeviceName: String,
    val targetVendorId: Int,
    val targetProductId: Int,
    val exactDevicePresent: Boolean,
    val targetPermission: Boolean?,
    val sameModelDeviceNames: ArrayList<String>,
    val enumeratedDevices: List<String>,
    val snapshotError: String?,
) {
    fun describe(): String = buildString {
        append("trigger=").append(trigger)
        append(", conclusion=").append(conclusion)
        append(", observedAtMs=").append(observedAtMs)
        append(", target=").append(targetDeviceName)
        // IDs print as at least four lowercase hex digits. For example, 1204 becomes 0x04b4, and
        // values above 0xFFFF print with more digits.
        append(", vid=0x").append(targetVendorId.toString(16).padStart(4, '0'))
        append(", pid=0x").append(targetProductId.toString(16).padStart(4, '0'))
        append(", exactPresent=").append(exactDevicePresent)
        // A null permission prints as the text null.
        append(", targetPermission=").append(targetPermission)
        append(", sameModelInstances=").append(sameModelDeviceNames)
        // Both the count and the full device list are written, so the count stays visible even
        // when the list is long.
        append(", enumeratedCount=").append(enumeratedDevices.size)
        append(", devices=").append(enumeratedDevices.joinToString(prefix = "[", postfix = "]") { it })
        append(", snapshotError=").append(snapshotError ?: "none")
    }
}
