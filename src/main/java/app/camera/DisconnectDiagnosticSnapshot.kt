/*
 * Turns a snapshot of the connection state at disconnect, the last camera event and transport
 * statistics into one comma-separated diagnostic line. Each nested part is formatted on its own
 * and falls back to none when it is absent. The parts are then joined, and every age is measured
 * against the single nowMs passed in.
 */
package app.camera

import usb.transport.TransportDiagnosticSnapshot

data class DisconnectDiagnosticSnapshot(
    val connectionStatus: String,
    val cameraModel: String?,
    val connectMode: String,
    val connectionGeneration: Long,
    val activeAction: String?,
    val operationCode: Int?,
    val eventChannelRunning: Boolean,
    val lastCameraEvent: CameraEventDiagnosticSnapshot?,
    val transport: TransportDiagnosticSnapshot?
) {
    fun describe(nowMs: Long): String {
        // Codes print as lowercase four-digit hex, so 42 becomes 0x002a. Ages are clamped at zero
        // when a timestamp lies after nowMs.
        val eventText = lastCameraEvent?.let { event ->
            "type=${event.eventType}:code=0x${event.eventCode.toString(16).padStart(4, '0')}" +
                ":handle=${event.objectHandle}:source=${event.source}:seq=${event.sequence}" +
                ":ageMs=${(nowMs - event.occurredAtMs).coerceAtLeast(0)}"
        } ?: "none"
        val lastTxText = transport?.lastCompletedTransaction?.let { completed ->
            "op=0x${completed.opcode.toString(16).padStart(4, '0')}" +
                ":tx=${completed.transactionId}" +
                ":response=0x${completed.responseCode.toString(16).padStart(4, '0')}" +
                ":data=${completed.dataSize}B" +
                ":ageMs=${(nowMs - completed.startedAtMs).coerceAtLeast(0)}"
        } ?: "none"
        // The failure age uses the transport's own failure timestamp, separate from the last
        // completed transaction.
        val ioFailureText = transport?.lastIoFailureReason?.let { reason ->
            "reason=$reason:ageMs=${(nowMs - (transport.lastIoFailureAtMs)).coerceAtLeast(0)}"
        } ?: "none"
        val transportText = transport?.let {
            val lastSuccessAgeMs = it.lastSuccessAgeMs
            // A negative age means no transaction has ever succeeded.
            val successText = if (lastSuccessAgeMs < 0) "never" else "${lastSuccessAgeMs}ms"
            "lastSuccessAgeMs=$successText:consecutiveRecoverable=${it.consecutiveRecoverable}" +
                ":defersDeadDecision=${it.defersDeadDecision}"
        } ?: "none"
        // Only the last six entries are kept, and each is described against the same nowMs, so the
        // ages can be compared.
        val recentText = transport?.recentTransactions
            ?.takeIf { it.isNotEmpty() }
            ?.takeLast(6)
            ?.joinToString(separator = " | ") { it.describe(nowMs) }
            ?: "none"

        // Without a transport, the current transaction id and the failure count read -1, and
        // transportDead prints null.
        return "status=$connectionStatus, model=${cameraModel ?: "null"}, connectMode=$connectMode" +
            ", generation=$connectionGeneration, action=${activeAction ?: "none"}" +
            ", opCode=${operationCode?.let { "0x${it.toString(16).padStart(4, '0')}" } ?: "none"}" +
            ", eventChannelRunning=$eventChannelRunning" +
            ", lastCameraEvent={$eventText}" +
            ", currentTx=${transport?.currentTransactionId ?: -1}" +
            ", lastCompletedPtp={$lastTxText}" +
            ", consecutiveIoFailures=${transport?.consecutiveIoFailures ?: -1}" +
            ", lastIoFailure={$ioFailureText}" +
            ", transportDead=${transport?.transportDead}" +
            ", transportRecovery={$transportText}" +
            ", recentTransactions=[$recentText]"
    }
}
