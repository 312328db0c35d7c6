/*
 * Identity of one enumerated USB device; a null hasPermission stays distinct from false.
 */
package app.camera3

data class EnumeratedUsbDevice(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val hasPermission: Boolean?
)
