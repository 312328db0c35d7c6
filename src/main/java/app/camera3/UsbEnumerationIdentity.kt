/*
 * Holds the values that identify a USB device seen during enumeration, along with whether it
 * supports PTP.
 */
package app.camera3

internal data class UsbEnumerationIdentity(
    val vendorId: Int,
    val productId: Int,
    val deviceName: String,
    val supportsPtp: Boolean
)
