package canon

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success

/** 恢复 Canon 远程会话：复位传输，再发 PC 模式与扩展事件模式；结果经 [onResult] 报告。 */
internal class CanonRecoveryAction(
    private val profile: CanonProtocolProfile,
    private val onResult: (Boolean) -> Unit,
) : Action {
    override val name = "CanonRecoveryAction"
    override val priority = Priority.HIGH
    override val isCancellable = false
    override fun encode() = "canon-recovery"

    override suspend fun execute(channel: CommandChannel): Boolean {
        channel.execute(PtpTransactionSpec(profile.resetTransferOpCode, timeoutMs = 5000))
        val recovered = channel.execute(PtpTransactionSpec(0x9114, intArrayOf(profile.pcModeValue), timeoutMs = 5000)) is Success &&
            channel.execute(PtpTransactionSpec(0x9115, intArrayOf(profile.eventModeValue), timeoutMs = 5000)) is Success
        onResult(recovered)
        return recovered
    }
}
