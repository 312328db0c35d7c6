/*
 * Polls the camera for pending events by sending operation 0x1015 with parameter 0x5001 through
 * the channel. It then decodes the returned event list and passes each event code and parameter to
 * the listener. execute returns false when the channel reports 0xFFFF or throws a non-cancellation
 * exception, and true otherwise. That includes non-OK codes, which handleEventResponse only logs.
 * Cancellation is rethrown so coroutine cancellation still propagates.
 */
package camera.ptp

import app.channel.CommandChannel
import app.dispatch.SwitchLambda
import camera.ptp.CommandResult
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.cancellation.CancellationException

/**
 * 轮询相机事件的PTP命令。
 *
 * 发送操作码 0x1015（参数 0x5001）并处理响应：
 * - 0x2001 → 解析事件数据并分发
 * - 0x2005 → 跳过此检查
 * - 0x2019 → 记录日志
 *
 * 响应码为 0xFFFF 时返回 false，否则返回 true。
 *
 * @param brandName 日志前缀
 * @param objectAddedCodes ObjectAdded事件码（品牌相关）
 * @param eventListener 事件回调
 */
class EventCheckCommand(
    private val brandName: String,
    private val objectAddedCodes: Set<Int>,
    private val eventListener: SwitchLambda
) : PtpCommand {

    /**
     * Built from brandName, so "Nikon" yields "NikonEventCheckCommand".
     */
    override val commandName = "${brandName}EventCheckCommand"
    private val tag = "${brandName}EventCheckCmd"

    override val state = Priority.LOW

    override val isCancellable: Boolean = true
    override val isRetryable: Boolean = false
    override val requiresSession: Boolean = false

    override suspend fun execute(transport: CommandChannel): Boolean {
        return try {
            val result = transport.sendRaw(
                opCode = 0x1015,
                params = intArrayOf(0x5001)
            )

            // 0xFFFF 视为无效响应
            if (result.responseCode == 0xFFFF) {
                return false
            }
            //处理响应
            handleEventResponse(result)
            return true
        } catch (e: CancellationException) {
            // Must come before the generic catch, because CancellationException is an Exception
            // and would otherwise be turned into false.
            throw e
        } catch (e: Exception) {
            FileLogger.e(tag, "${brandName}事件检查异常", e)
            // 通信失败返回未通过验证标志
            return false
        }
    }

    /**
     * 处理事件检查响应：非 OK 响应码仅记录日志，OK 时解析事件数据并分发给 [eventListener]。
     *
     * 事件数据格式:
     * ```
     * [EventCount: UInt16 LE]
     * for each event:
     *   [EventCode: UInt16 LE]
     *   [Param1: UInt32 LE]
     * ```
     */
    fun handleEventResponse(result: CommandResult) {
        val responseCode = result.responseCode
        // Non-OK codes return here without looking at data.
        if (responseCode != 0x2001) {
            when (responseCode) {
                0x2005 -> {
                    // 此连接不支持事件检查，跳过
                    FileLogger.v(tag, "${brandName}不支持事件检查命令，跳过")
                }
                0x2019 -> {
                    // 相机忙碌，仅记录日志
                    FileLogger.v(tag, "${brandName}相机忙碌中")
                }
                else -> {
                    // 其他响应码，仅日志
                    FileLogger.v(tag, "${brandName}事件检查响应: 0x${"%04X".format(responseCode)}")
                }
            }
            return
        }
        val data = result.data
        // Null data, empty data or fewer than two bytes dispatch nothing and log nothing.
        if (data != null && data.isNotEmpty()) {
            try {
                val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                if (buffer.remaining() >= 2) {
                    // The mask reads the count as unsigned, so bytes FF FF give 65535 rather than
                    // -1.
                    val eventCount = buffer.short.toInt() and 0xFFFF
                    if (eventCount != 0) {
                        FileLogger.v(tag, "检测到 $eventCount 个事件")
                        // 先校验数据完整性：每个事件需要 6 字节，整体至少 2 + eventCount * 6
                        if (buffer.remaining() < eventCount * 6) {
                            FileLogger.w(tag, "事件数据不完整: count=$eventCount, 剩余=${buffer.remaining()}字节")
                        } else {
                            for (i in 0 until eventCount) {
                                val eventCode = buffer.short.toInt() and 0xFFFF
                                // Widened to Long and masked, so a parameter above 0x7FFFFFFF
                                // stays positive.
                                val param1 = buffer.int.toLong() and 0xFFFFFFFFL
                                FileLogger.v(tag, "事件[${i + 1}/$eventCount]: code=0x${"%04X".format(eventCode)}, param=$param1")
                                // 分发给事件回调
                                eventListener(eventCode, param1)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Decoding errors and exceptions thrown by the listener are logged and swallowed
                // here, so execute still returns true.
                FileLogger.e(tag, "解析事件数据失败", e)
            }
        }
    }
}
