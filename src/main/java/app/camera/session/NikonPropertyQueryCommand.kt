package app.camera.session

import app.channel.CommandChannel
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.TransportError
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger

/**
 * Nikon 属性查询：GetDevicePropValue(0x1015) 读取 [propertyCode] 的当前值。
 * 传输层失败时把会话的 worker 标记为失败（调用方随后停止 worker）。
 */
class NikonPropertyQueryCommand(
    private val session: NikonCameraManager,
    private val propertyCode: Int,
) : PtpCommand {
    override val commandName: String = "NikonPropertyQueryCommand"
    override val state: Priority = Priority.NORMAL
    override val requiresSession: Boolean = true
    override val isCancellable: Boolean = true
    override val isRetryable: Boolean = false

    override suspend fun execute(channel: CommandChannel): ByteArray? {
        val result = channel.execute(PtpTransactionSpec(opCode = 0x1015, params = intArrayOf(propertyCode)))
        if (result is TransportError) session.workerFailed = true
        val response = result.commandResult
        FileLogger.i(
            "NikonCameraManager",
            "属性查询 0x${"%04X".format(propertyCode)}: response=0x${"%04X".format(response.responseCode)}, bytes=${response.data?.size ?: 0}",
        )
        return response.data?.takeIf { response.isOk }
    }
}
