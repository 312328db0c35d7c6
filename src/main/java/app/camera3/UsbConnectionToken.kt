/*
 * Identifies a USB device connection along with its coordinator generation.
 */
package app.camera3

data class UsbConnectionToken(
    val vendorId: Int,
    val productId: Int,
    val deviceName: String,
    val coordinatorGeneration: Long
)
