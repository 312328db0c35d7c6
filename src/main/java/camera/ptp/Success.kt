/*
 * A sealed base type; every variant carries the CommandResult it came from.
 */
package camera.ptp

import camera.ptp.CommandResult

sealed class OperationResult {
    abstract val commandResult: CommandResult
}

/**
 * 操作成功
 */
data class Success(override val commandResult: CommandResult) : OperationResult()
