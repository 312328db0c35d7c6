/*
 * Builds a 12-byte little-endian command container followed by 32-bit parameters, gives it a
 * transaction ID and writes it to the USB OUT endpoint. It returns whether the whole container
 * went out. The shared transactionId counter is either advanced by one or set to an override, and
 * readResponseJob later compares responses against it. Dedicated-worker profiles get a single
 * suspending write, while the others use bulkTransfer with one retry. Errors other than
 * cancellation are logged, reported through recordIoFailure and turned into false.
 */
package usb.transport

import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun UsbTransportLayer.sendCommandJob(
    opCode: Int,
    params: IntArray,
    timeoutMs: Int,
    dataLength: Int?,
    transactionIdOverride: Int?
): Boolean {
    try {
        // 超时上限 30s
        val effectiveTimeoutMs = timeoutMs.coerceAtMost(30000)
        // 传输层已失效时跳过发送
        if (isDead()) {
            FileLogger.w(
                "UsbTransportLayer",
                "USB传输层已失效，跳过发送命令: opCode=0x${
                    String.format(
                        "%04X",
                        opCode
                    )
                }"
            )
            return false
        }
        // 优先使用传入的事务ID，否则本地自增
        val transactionId = when {
            transactionIdOverride != null -> {
                // A negative override throws IllegalArgumentException, which the generic catch
                // turns into a logged failure and false.
                require(transactionIdOverride >= 0) { "transactionIdOverride must be non-negative" }
                // Inside this initializer the name still means the shared counter. Storing the
                // override there makes the next automatic ID continue from it, so an override of
                // 10 gives the following command 11.
                transactionId.set(transactionIdOverride); transactionIdOverride
            }

            else -> transactionId.updateAndGet { it + 1 }
        }
        // 构建命令容器
        val containerLength = dataLength ?: (12 + params.size * 4)
        val buffer = ByteBuffer.allocate(containerLength).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(containerLength)  // 容器长度
        buffer.putShort(1.toShort())  // 容器类型：命令块
        // Only the low 16 bits of opCode are written.
        buffer.putShort(opCode.toShort())  // 操作码
        buffer.putInt(transactionId)  // 事务ID
        for (param in params) buffer.putInt(param)
        val data = buffer.array()

        // This path has no retry: a failed worker write records a failure, pauses 2 ms and returns
        // false.
        if (usesDedicatedWorker()) {
            // 专用通道使用挂起式写入
            val written = sendOutWithWorker(data, effectiveTimeoutMs)
            if (written) {
                logUnlessPolling(
                    opcode = opCode,
                    message = "发送命令: 0x${String.format("%04X", opCode)}, 事务ID: $transactionId"
                )
                return true
            }
            when (receiveProfile) {
                ReceiveProfile.SONY_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
                ReceiveProfile.FUJI_COMPETITOR -> PacketOutcome.SEND_COMMAND_FAILED
                ReceiveProfile.NIKON_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
                else -> {}
            }
            FileLogger.e(
                "UsbTransportLayer",
                "${receiveProfile} CommandWorker发送命令失败: ${data.size} 字节, opCode=0x${
                    String.format(
                        "%04X",
                        opCode
                    )
                }, timeoutMs=$effectiveTimeoutMs"
            )
            recordIoFailure(
                "send_command_timeout:request:${data.size}:0x${String.format("%04X", opCode)}",
                isRead = false
            )
            delay(2)
            return false
        }

        // Any count other than the full container length counts as a failure, including a negative
        // error value.
        val sent = connection.bulkTransfer(endpointOut, data, data.size, effectiveTimeoutMs)

        // 发送失败时等待200ms后重试一次
        if (sent != data.size) {
            FileLogger.w(
                "UsbTransportLayer",
                "发送命令失败(第1次): $sent/${data.size}, opCode=0x${
                    String.format(
                        "%04X",
                        opCode
                    )
                }, timeoutMs=$effectiveTimeoutMs, 200ms后重试..."
            )
            delay(200)
            // The retry resends the same bytes, so the transaction ID is unchanged.
            val sent2 = connection.bulkTransfer(endpointOut, data, data.size, effectiveTimeoutMs)
            if (sent2 != data.size) {
                FileLogger.e(
                    "UsbTransportLayer",
                    "发送命令失败(第2次): $sent2/${data.size}, opCode=0x${
                        String.format(
                            "%04X",
                            opCode
                        )
                    }"
                )
                recordIoFailure(
                    "send_command_failed:$sent2/${data.size}:0x${
                        String.format(
                            "%04X",
                            opCode
                        )
                    }",
                    isRead = false
                )
                return false
            }
        }

        logUnlessPolling(
            opcode = opCode,
            message = "发送命令: 0x${String.format("%04X", opCode)}, 事务ID: $transactionId"
        )
        return true
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not recorded as a send failure.
        throw e
    } catch (e: Exception) {
        FileLogger.e("UsbTransportLayer", "发送命令异常", e)
        recordIoFailure("send_command_exception", isRead = false)
        return false
    }
}
