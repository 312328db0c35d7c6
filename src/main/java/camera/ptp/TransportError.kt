package camera.ptp

import app.camera.PtpStatus
import camera.ptp.CommandResult

/**
 * 传输错误 - 链路失败，未收到有效响应
 */
data class TransportError(
    override val commandResult: CommandResult,
    val transportError: PtpStatus
) : OperationResult()
