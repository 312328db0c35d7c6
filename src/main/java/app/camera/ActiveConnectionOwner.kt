/*
 * Immutable value pairing a service instance id with a device's identity and connect time.
 */
package app.camera

data class ActiveConnectionOwner(
    val serviceInstanceId: Int,
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val connectedAtMs: Long,
)
