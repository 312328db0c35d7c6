package app.camera.session

import usb.transport.TransportDiagnosticSnapshot

/** 传输层判死通知：所属连接代次、原因与判死时的在途事务。 */
data class TransportDeadSignal(
    val generation: Long,
    val reason: String,
    val action: String? = null,
    val opCode: Int? = null,
    val transportError: TransportDiagnosticSnapshot? = null,
)
