/*
 * Records what the USB bus showed when a disconnect was suspected, for logging. The snapshot reads
 * the device list once. It classifies the target as still present by name and IDs, re-enumerated
 * when only another device with the same vendor and product IDs appears, or detached. A failed
 * list read yields UNKNOWN. describe turns the record into a single log line.
 */
package app.camera3

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** What made the app collect disconnect evidence. */
enum class UsbTrigger { SYSTEM_DETACHED, TRANSPORT_DEAD }

/** What the bus showed at that moment. */
enum class ConnectionConclusion { PHYSICALLY_DETACHED, REENUMERATED, DEVICE_STILL_PRESENT, UNKNOWN }

/**
 * targetPermission is null whenever the exact device was not found or the snapshot failed.
 */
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
        // IDs are shown as lowercase hex padded to four digits, so vendor ID 31 prints as 0x001f.
        append(", vid=0x").append(targetVendorId.toString(16).padStart(4, '0'))
        append(", pid=0x").append(targetProductId.toString(16).padStart(4, '0'))
        append(", exactPresent=").append(exactDevicePresent)
        append(", targetPermission=").append(targetPermission)
        append(", sameModelInstances=").append(sameModelDeviceNames)
        append(", enumeratedCount=").append(enumeratedDevices.size)
        append(", devices=").append(enumeratedDevices.joinToString(prefix = "[", postfix = "]") { it })
        append(", snapshotError=").append(snapshotError ?: "none")
    }

    companion object {
        /** Reads the USB bus right now: is the target (or another instance of its model) still listed. */
        fun snapshot(usbManager: UsbManager, trigger: UsbTrigger, device: UsbDevice): UsbDisconnectEvidence {
            // Any exception from reading the list is kept as text in snapshotError instead of
            // being thrown.
            val devices = try {
                usbManager.deviceList.values.toList()
            } catch (e: Exception) {
                return UsbDisconnectEvidence(trigger, ConnectionConclusion.UNKNOWN, System.currentTimeMillis(), device.deviceName,
                    device.vendorId, device.productId, false, null, arrayListOf(), emptyList(), e.toString())
            }
            val exact = devices.firstOrNull { it.deviceName == device.deviceName && it.vendorId == device.vendorId && it.productId == device.productId }
            // Identity comparison drops only the exact match, so other listings with the same IDs
            // count as the same model.
            val sameModel = devices.filter { it !== exact && it.vendorId == device.vendorId && it.productId == device.productId }
                .mapTo(ArrayList()) { it.deviceName }
            // An exact match wins even if same-model devices are also listed.
            val conclusion = when {
                exact != null -> ConnectionConclusion.DEVICE_STILL_PRESENT
                sameModel.isNotEmpty() -> ConnectionConclusion.REENUMERATED
                else -> ConnectionConclusion.PHYSICALLY_DETACHED
            }
            // Permission is checked only for the exact device. Each listed device is recorded as
            // name(vid:pid) in four-digit hex.
            return UsbDisconnectEvidence(trigger, conclusion, System.currentTimeMillis(), device.deviceName, device.vendorId,
                device.productId, exact != null, exact?.let { usbManager.hasPermission(it) }, sameModel,
                devices.map { "${it.deviceName}(${"%04x".format(it.vendorId)}:${"%04x".format(it.productId)})" }, null)
        }
    }
}
