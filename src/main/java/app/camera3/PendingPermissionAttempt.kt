/*
 * Immutable record of one USB permission request, with its attempt identifiers and request time.
 */
package app.camera3

internal data class PendingPermissionAttempt(
    val token: UsbDeviceInfo,
    val owner: String,
    val attemptId: Long,
    val attemptNumber: Int,
    val requestedAtMs: Long
)
