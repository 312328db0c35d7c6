/*
 * Sends a Nikon GetEvent PTP transaction through the command channel and hands any returned event
 * data to the session's parser through a callback. It reports success as a boolean derived from
 * the response code.
 */
package app.camera.session

import app.channel.CommandChannel
import camera.ptp.OperationResult
import camera.ptp.PtpTransactionSpec
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException

/**
 * Nikon GetEvent命令
 */
class NikonGetEventCommand(
    val session: NikonCameraManager
) : PtpCommand {

    override val state: Priority = Priority.NORMAL
    override val isCancellable: Boolean = true
    override val requiresSession: Boolean = true
    override val commandName: String = "NikonGetEventCommand"
    override val isRetryable: Boolean = false

    override suspend fun execute(channel: CommandChannel): Boolean {
        return try {
            val opCode = 0x90C7  // GetEvent

            // Event payload reaches the session through the onNikonData callback rather than
            // through the returned result.
            val spec = PtpTransactionSpec(
                opCode = opCode,
                onNikonData = ::parseNikonEvents
            )

            val result = channel.execute(spec) as OperationResult
            // Only OK and Device Busy count as success, so a busy camera is not reported as a
            // failed GetEvent.
            when (result.commandResult.responseCode) {
                0x2001 -> {  // OK
                    true
                }

                0x2019 -> {  // Device Busy - 忙碌不算错误
                    FileLogger.v("NikonGetEventCommand", "Nikon相机忙碌中")
                    true
                }

                else -> {
                    FileLogger.v("NikonGetEventCommand", "GetEvent响应: 0x${String.format("%04X", result.commandResult.responseCode)}")
                    false
                }
            }
        } catch (e: CancellationException) {
            throw e // 透传取消，不能吞掉取消信号
        } catch (e: Exception) {
            // Any other failure, including a failed cast of the result to OperationResult, is
            // logged and reported as false.
            FileLogger.e("NikonGetEventCommand", "GetEvent命令失败", e)
            false
        }
    }

    private fun parseNikonEvents(data: ByteArray) {
        session.parseNikonEvents(data)
    }
}
