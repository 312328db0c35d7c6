/*
 * Fetches one live-view frame by sending GetObject on the fixed handle 0xFFFFC002, then passes the
 * result to the onResult callback. A response code other than OK, an empty payload or an exception
 * is logged and reported as null, and execute returns false. Otherwise the frame is trimmed to
 * start at its first JPEG start marker, or is passed whole if no marker is found, and execute
 * returns true.
 */
package app.camera.sony

import app.channel.CommandChannel
import camera.ptp.CommandResult
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger

/**
 * Sony相机LiveView视频流获取命令
 *
 * 通过GetObject(0x1009)读取LiveView对象句柄0xFFFFC002获取实时预览帧。
 */
class SonyLiveViewFrameCommand(
    private val onResult: suspend (ByteArray?) -> Unit
) : PtpCommand {

    companion object {
        // JPEG start marker 用于验证数据有效性
        private val SOI_MARKER = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    }

    override val commandName: String = "SonyGetLiveViewFrameCommand"
    override val state: Priority = Priority.HIGH
    override val isCancellable: Boolean = true
    fun isExclusive(): Boolean = false
    fun isBlocking(): Boolean = false
    override val requiresSession: Boolean = false
    override val isRetryable: Boolean = false

    override suspend fun execute(channel: CommandChannel): Boolean {
        return try {
            // 发送 Sony LiveView 帧获取命令
            // GetObject 0x1009：读取LiveView对象 0xFFFFC002
            val result: CommandResult = channel.sendRaw(0x1009, intArrayOf(0xFFFFC002.toInt()))

            if (result.responseCode != 0x2001) {  // 非PTP_OK
                FileLogger.v(commandName, "获取Sony LiveView帧失败: 0x${String.format("%04X", result.responseCode)}")
                onResult(null)
                return false
            }

            // 返回数据容器包含帧数据
            val frameData = result.data
            if (frameData == null || frameData.isEmpty()) {
                FileLogger.v(commandName, "Sony LiveView数据为空")
                onResult(null)
                return false
            }

            // 检查JPEG标记
            var jpegStart = -1
            // Scans at most the first 1024 bytes, and stops one byte before the end so that i + 1
            // stays in range; an 8-byte prefix gives jpegStart 8.
            for (i in 0 until minOf(frameData.size - 1, 1024)) {
                if (frameData[i] == SOI_MARKER[0] && frameData[i + 1] == SOI_MARKER[1]) {
                    jpegStart = i
                    break
                }
            }

            val jpegData = if (jpegStart >= 0) {
                frameData.copyOfRange(jpegStart, frameData.size)
            } else if (frameData.size > 2 && frameData[0] == SOI_MARKER[0] && frameData[1] == SOI_MARKER[1]) {
                frameData
            } else {
                null
            }

            // 返回JPEG数据或原始数据
            onResult(jpegData ?: frameData)
            true

        } catch (e: Exception) {
            // Any exception, including one thrown by onResult, is logged and then reported once
            // more as null.
            FileLogger.e(commandName, "获取Sony LiveView帧异常", e)
            onResult(null)
            false
        }
    }
}
