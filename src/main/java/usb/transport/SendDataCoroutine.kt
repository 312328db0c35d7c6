/*
 * Frames the payload behind a 12-byte little-endian header and writes it either by a direct bulk
 * transfer or through the transport's worker; only a complete write returns true, while failures
 * and exceptions are logged, recorded on the transport as write failures and return false.
 */
package usb.transport

import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

/**
 * 发送一个数据包（12字节头部 + 数据载荷），成功返回true
 */
internal suspend fun sendDataCoroutine(
    transport: UsbTransportLayer,
    payload: ByteArray,
    commandType: Int,
    timeoutMs: Int
): Boolean {
    try {
        
        // 计算数据包总长度
        val headerSize = 12
        // The length counts the header too: a 100-byte payload gives 112.
        val totalLength = headerSize + payload.size
        
        // 创建数据包
        val packet = ByteBuffer
            .allocate(totalLength)
            .order(ByteOrder.LITTLE_ENDIAN)
        
        // 构建数据包头部
        packet.putInt(totalLength) // 长度
        packet.putShort(2.toShort()) // 类型（数据包）
        packet.putShort(commandType.toShort()) // 命令
        packet.putInt(transport.transactionId.get()) // 事务ID
        
        // 添加数据载荷
        packet.put(payload)
        
        // 发送数据包
        val transferTimeoutMs = timeoutMs.coerceAtMost(30000)
        val hasDedicatedChannels = transport.usesDedicatedWorker()
        val result = if (!hasDedicatedChannels) {
            transport.connection.bulkTransfer(transport.endpointOut, packet.array(), totalLength, transferTimeoutMs)
        } else {
            val transferred = transport.sendOutWithWorker(packet.array(), transferTimeoutMs)
            // The worker reports only success or failure, so its result is mapped to the full
            // length or -1 to share the length check below.
            if (transferred) totalLength else -1
        }
        
        if (result == totalLength) {
            FileLogger.i("UsbTransportLayer", "发送数据: ${payload.size}字节")
            return true
        } else {
            when (transport.receiveProfile.ordinal) {
                2 -> PacketOutcome.FIRST_PACKET_SUCCESS
                3 -> PacketOutcome.SEND_COMMAND_FAILED
                4 -> PacketOutcome.FIRST_PACKET_SUCCESS
            }
            FileLogger.e("UsbTransportLayer", "发送数据失败: $result/$totalLength")
            if (hasDedicatedChannels) {
                // The worker path records a timeout reason with the requested length; the direct
                // path records the actual result.
                transport.recordIoFailure(
                    "send_data_timeout:request:$totalLength",
                    isRead = false
                )
                kotlinx.coroutines.delay(2)
            } else {
                transport.recordIoFailure("send_data_failed:$result/$totalLength", isRead = false)
            }
            return false
        }
    } catch (e: CancellationException) {
        // Do not swallow cancellation from structured concurrency.
        throw e
    } catch (e: Exception) {
        FileLogger.e("UsbTransportLayer", "发送数据异常", e)
        transport.recordIoFailure("send_data_exception", isRead = false)
        return false
    }
}
