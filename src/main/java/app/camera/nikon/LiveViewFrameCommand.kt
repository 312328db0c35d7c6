/*
 * Fetches one frame through the channel with request 0x9203, cuts the JPEG out of the reply and
 * passes it to the transport callback given at construction. It returns false only when the
 * request fails, so the callback can receive an empty array.
 */
package app.camera.nikon

import app.channel.CommandChannel
import app.format.awaitFrameResultWithDefaults
import com.example.paimalink.camera.command.PtpCommand
import camera.ptp.Priority

internal class LiveViewFrameCommand(private val transport: suspend (ByteArray) -> Unit) : PtpCommand {
    override val state: Priority = Priority.NORMAL
    override val isCancellable: Boolean = true
    override val isRetryable: Boolean = false
    override val requiresSession: Boolean = true
    fun isBlocking(): Boolean = false
    override val commandName: String = "NikonGetLiveViewFrameCommand"
    override suspend fun execute(channel: CommandChannel): Boolean {
        val result = awaitFrameResultWithDefaults(0x9203, channel = channel)
        if (!result.isOk) {
            return false
        }
        // A successful reply with no data counts as empty, so no marker is found and an empty
        // frame is sent.
        val data = result.data ?: ByteArray(0)
        // 截取 JPEG 的 SOI (FF D8) 到最后一个 EOI (FF D9) 之间的数据
        val jpegStart = data.indices.firstOrNull { index ->
            index < data.size - 1 && data[index] == 0xFF.toByte() && data[index + 1] == 0xD8.toByte()
        }
        // Adding one makes jpegEnd point at the D9 byte. For 00 FF D8 11 FF D9 00, the start is 1
        // and the end is 5, so bytes 1 through 5 are copied.
        val jpegEnd = jpegStart?.let { start ->
            (start..data.size - 2).lastOrNull { index ->
                data[index] == 0xFF.toByte() && data[index + 1] == 0xD9.toByte()
            }?.plus(1)
        }
        val jpegData = if (jpegStart != null && jpegEnd != null) {
            data.copyOfRange(jpegStart, jpegEnd + 1)
        } else {
            ByteArray(0)
        }
        transport(jpegData)
        return true
    }
}
