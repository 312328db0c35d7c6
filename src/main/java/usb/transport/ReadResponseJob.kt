/*
 * Reads one response container from the USB IN endpoint and turns it into an IntArray. The first
 * element is the response code and the rest are its 32-bit parameters; any failure gives null. A
 * response held in cachedResponsePacket is handed out first and cleared, so it is used only once.
 * The 12-byte little-endian header is checked against the shared transactionId counter that
 * sendCommandJob advances, so the matching command must be sent before this is called. Failures
 * are logged and reported through recordIoFailure rather than thrown, while cancellation is
 * rethrown.
 */
package usb.transport

import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UsbTransportLayer.readResponseJob(
    timeoutMs: Int,
    checkTransactionId: Boolean,
    expectedTransactionId: Int?
): IntArray? {
    // 检查是否有缓存的响应包
    cachedResponsePacket?.let { cached ->
        if (!isLogSuppressed(expectedTransactionId)) {
            FileLogger.d(
                "UsbTransportLayer",
                "使用缓存的响应包: 代码=0x${String.format("%04X", cached[0])}, 参数数=${cached.size - 1}"
            )
        }
        // Cleared before returning so the next call reads from the endpoint instead of replaying
        // the same packet.
        cachedResponsePacket = null // 清除缓存
        return cached
    }

    try {
        val bufferSize = receiveProfile.readBufferSize(512, endpointIn.maxPacketSize)

        val buffer = ByteArray(bufferSize)
        val startNanos = System.nanoTime()
        // Dedicated profiles use the suspending read. The others block in bulkTransfer for up to
        // timeoutMs, which returns the byte count or a negative value on failure.
        val result = if (isDedicatedProfile()) {
            readDataSuspend(buffer, bufferSize, timeoutMs)
        } else {
            connection.bulkTransfer(endpointIn, buffer, bufferSize, timeoutMs)
        }
        val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000
        lastCancelTime = elapsedMs
        lastErrorCode = timeoutMs
        // Fewer than 12 bytes cannot hold the header, and this test also catches negative transfer
        // results. handleTransferResult receives the details and the call yields null.
        if (result < 12) {
            handleTransferResult("read_response", result, buffer.size, elapsedMs, timeoutMs)
            return null
        }

        // 解析容器
        val byteBuffer = ByteBuffer.wrap(buffer, 0, result).order(ByteOrder.LITTLE_ENDIAN)
        val length = byteBuffer.int
        // Masking with 0xFFFF turns the signed short into its unsigned value, so a code such as
        // 0xAF46 compares as a positive Int.
        val containerType = byteBuffer.short.toInt() and 0xFFFF
        val code = byteBuffer.short.toInt() and 0xFFFF
        val responseTransactionId = byteBuffer.int

        // 校验事务ID、容器总长度、最小长度与4字节对齐
        if (checkTransactionId && (responseTransactionId != transactionId.get() || length != result ||
                length < 12 || (length - 12) % 4 != 0)
        ) {
            // With checking on, a header length of 20 passes only if exactly 20 bytes arrived and
            // the ID matches, while 18 fails because (18 - 12) % 4 is 2. A mismatched ID returns
            // null here, so the recovery path further down only runs when checkTransactionId is
            // false.
            recordIoFailure("read_response_invalid_ram_ack", trip = false)
            return null
        }

        // This bound applies to dedicated profiles even when checkTransactionId is false.
        if (isDedicatedProfile() && (length < 12 || length > 268435456)) {
            onInvalidContainer()
            FileLogger.e("UsbTransportLayer", "${receiveProfile} CommandWorker响应容器长度非法: $length")
            recordIoFailure("read_response_invalid_competitor_container:$length", trip = false)
            return null
        }

        // 检查容器类型（3 = RESPONSE）
        if (containerType != 3) {
            // 前32字节的十六进制预览
            val safeBytes = buffer.take(minOf(result, 32))
            // The preview covers at most the first 32 received bytes.
            val hexPreview = safeBytes.joinToString(" ") { "%02X".format(it) }
            FileLogger.e(
                "UsbTransportLayer",
                "❌ readResponse: 非响应容器 0x${
                    String.format(
                        "%04X",
                        containerType
                    )
                }（期望 0x0003 RESPONSE），收到 $result 字节，前32字节: $hexPreview"
            )
            // This only logs; nothing is drained from the endpoint here.
            FileLogger.w("UsbTransportLayer", "收到非Response容器，活动会话内禁止盲目flush")
            recordIoFailure(
                "read_response_bad_container:0x${String.format("%04X", containerType)}",
                trip = false
            )
            return null
        }

        logResponseCode(responseCode = expectedTransactionId, message = "收到响应: 代码=0x${String.format("%04X", code)}, 事务ID=$responseTransactionId")

        // Canon错误码0xAF46直接返回
        if (code == 0xAF46) {
            FileLogger.w("UsbTransportLayer", "⚠️ 检测到Canon错误码0xAF46，返回默认错误响应")
            // The single-element array carries no parameters, and the transaction ID comparison
            // below is skipped for this code.
            return intArrayOf(code)
        }

        val expectedId = transactionId.get()
        if (responseTransactionId != expectedId) {
            FileLogger.e(
                "UsbTransportLayer",
                "❌ 事务ID不匹配！期望:$expectedId (0x${String.format("%08X", expectedId)}), " +
                    "实际:$responseTransactionId (0x${String.format("%08X", responseTransactionId)}), " +
                    "响应码:0x${String.format("%04X", code)}"
            )
            // DEFAULT and SONY_COMPETITOR only log the mismatch and go on to parse the response.
            // Other profiles reject it: expecting 7 but receiving 5 searches buffered responses
            // for 7, while receiving 9 records a failure. Any mismatch that is not recovered ends
            // in the fallback below.
            val profile = receiveProfile
            if (profile != ReceiveProfile.DEFAULT && profile != ReceiveProfile.SONY_COMPETITOR) {
                if (responseTransactionId < expectedId) {
                    FileLogger.w(
                        "UsbTransportLayer",
                        "收到旧响应 TxID=$responseTransactionId (期望$expectedId)，尝试搜索缓冲区"
                    )
                    // The buffer search runs on the IO dispatcher, and a hit replaces the stale
                    // response entirely.
                    val recovered = withContext(Dispatchers.IO) { findBufferedResponse(expectedId) }
                    if (recovered != null) {
                        FileLogger.i("UsbTransportLayer", "✅ 在缓冲区找到正确响应，恢复成功")
                        return recovered
                    }
                    FileLogger.w("UsbTransportLayer", "⚠️ 未在缓冲区找到正确响应，执行深度恢复")
                } else if (responseTransactionId > expectedId) {
                    FileLogger.e(
                        "UsbTransportLayer",
                        "收到未来响应 TxID=$responseTransactionId > $expectedId，可能协议严重错误"
                    )
                    recordIoFailure("read_response_future_tx:$responseTransactionId>$expectedId", trip = false)
                }
                // 无法恢复时按需返回替代响应码 0x40DD
                return if (fallbackOnTxMismatch) intArrayOf(0x40DD) else null
            }
            FileLogger.w("UsbTransportLayer", "$profile CommandWorker不在USB worker层拒绝response transaction id")
        }

        // 解析参数
        val paramCount = (length - 12) / 4
        // A header length below 12 is possible only when neither check above ran. It gives a
        // negative count such as (8 - 12) / 4 = -1 and is rejected, as is any count above 100.
        if (paramCount < 0 || paramCount > 100) {
            FileLogger.e("UsbTransportLayer", "❌ 参数数量异常: paramCount=$paramCount, length=$length")
            recordIoFailure("read_response_bad_param_count:$paramCount", trip = false)
            return null
        }

        // A length of 20 yields two parameters and an array of three, with the code first and then
        // the parameters in wire order.
        val responseParams = IntArray(paramCount + 1)
        responseParams[0] = code // 第一个元素是响应代码

        for (i in 0 until paramCount) {
            // If the header claims more parameters than were received, the loop stops early and
            // the unread slots keep their default of 0.
            if (byteBuffer.remaining() >= 4) {
                responseParams[i + 1] = byteBuffer.int
            } else {
                FileLogger.e("UsbTransportLayer", "读取参数 $i 时缓冲区数据不足")
                break
            }
        }

        when (receiveProfile) {
            ReceiveProfile.SONY_COMPETITOR -> ConnectionStage.FIRST_PACKET_SUCCESS
            ReceiveProfile.FUJI_COMPETITOR -> CommandFailure.SEND_COMMAND_FAILED
            ReceiveProfile.NIKON_COMPETITOR -> PacketOutcome.FIRST_PACKET_SUCCESS
            else -> {}
        }

        return responseParams
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine is cancelled rather than the read being
        // reported as an I/O failure returning null.
        throw e
    } catch (e: Exception) {
        FileLogger.e("UsbTransportLayer", "读取响应异常", e)
        recordIoFailure("read_response_exception", trip = false)
        return null
    }
}
