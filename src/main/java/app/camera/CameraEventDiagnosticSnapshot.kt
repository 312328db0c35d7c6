/*
 * Holds one camera event's type, code, handle, source, sequence, time and connection generation
 * for diagnostics.
 */
package app.camera

import app.channel.EventType

data class CameraEventDiagnosticSnapshot(
    val eventType: EventType,
    val eventCode: Int,
    val objectHandle: Long?,
    val source: String?,
    val sequence: Long,
    val occurredAtMs: Long,
    val connectionGeneration: Long
)
