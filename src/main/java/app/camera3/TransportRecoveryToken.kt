/*
 * Holds two generation counters plus a USB device's vendor, product and name.
 */
package app.camera3

data class TransportRecoveryToken(
    val sourceGeneration: Long,
    val coordinatorGeneration: Long,
    val vendorId: Int,
    val productId: Int,
    val deviceName: String
)
