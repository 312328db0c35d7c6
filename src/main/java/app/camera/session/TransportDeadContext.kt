/*
 * Value record describing a dead transport; action, operation code and snapshot may each be
 * absent.
 */
package app.camera.session

import usb.transport.TransportDiagnosticSnapshot

data class CameraTransportDeadContext(
    val reason: String,
    val connectionGeneration: Long,
    val activeAction: String?,
    val operationCode: Int?,
    val transportSnapshot: TransportDiagnosticSnapshot?
)
