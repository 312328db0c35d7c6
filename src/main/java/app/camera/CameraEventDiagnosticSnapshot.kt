package app.camera

import app.event.CameraEventType

/**
 * Last camera event kept for disconnect diagnostics; occurredAtMs feeds the reported age.
 */
data class CameraEventDiagnosticSnapshot(
    val eventType: CameraEventType,
    val eventCode: Int,
    val objectHandle: Long?,
    val source: String?,
    val sequence: Long,
    val occurredAtMs: Long,
    val connectionGeneration: Long
)
