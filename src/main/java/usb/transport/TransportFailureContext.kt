/*
 * Holds the details of one failed transport operation, as passed to classifyFailure.
 */
package usb.transport

data class TransportFailureContext(
    val errorCode: Int,
    val stage: OperationType,
    val elapsedMs: Long,
    val effectiveTimeoutMs: Int,
    val deviceStillPresent: Boolean,
    val consecutiveRecoverable: Int,
    val reason: String
)
