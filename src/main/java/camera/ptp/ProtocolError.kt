package camera.ptp

import camera.ptp.CommandResult

/**
 * 协议错误 - 设备返回错误响应码
 */
data class ProtocolError(override val commandResult: CommandResult) : OperationResult()
