package usb.transport

import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

/**
 * Reads the DATA phase of a PTP transaction: the first container, then the remaining payload.
 * Returns null on failure; a response container received in place of data is cached for readResponse().
 */
internal suspend fun UsbTransportLayer.readDataContinuation(
    requestLength: Int,
    timeoutMs: Int,
    opCode: Int?,
    strictModeSwitch: Boolean,
): ByteArray? {
    val layer = this
    try {
        // One buffer of bufferSize bytes takes the first container and is then reused for every
        // later chunk, so each chunk has to be copied into the output before the next transfer
        // overwrites it.
        val buffer = ByteArray(layer.bufferSize)
        val transferStartNanos = System.nanoTime()
        // Dedicated profiles use the suspending read; other profiles make a blocking bulkTransfer
        // on endpointIn.
        val transferred = if (isDedicatedProfile()) readDataSuspend(buffer, requestLength, timeoutMs) else connection.bulkTransfer(endpointIn, buffer, requestLength, timeoutMs)
        val elapsedMs = (System.nanoTime() - transferStartNanos) / 1_000_000L
        layer.lastCancelTime = elapsedMs
        layer.lastErrorCode = timeoutMs
        // A PTP container header is 12 bytes: length, type, code and transaction ID. Anything
        // shorter cannot be parsed, so it is passed to handleTransferResult with its result.
        if (transferred < 12) {
            // dispatchProfileB runs only for a short read that did not fail, meaning a result from
            // 0 to 11 bytes. Negative results skip it.
            if (isDedicatedProfile() && transferred >= 0) {
                dispatchProfileB()
            }
            handleTransferResult("read_data", transferred, requestLength, elapsedMs, timeoutMs)
            return null
        }

        val header = ByteBuffer.wrap(buffer, 0, transferred).order(ByteOrder.LITTLE_ENDIAN)
        val declaredLength = header.int
        val containerType = header.short.toInt() and 0xFFFF
        // Only dedicated profiles check the declared length against these bounds here. Other
        // profiles catch a bad length later, at the payload checks or the 100 MiB cap.
        if (isDedicatedProfile() && (declaredLength < 12 || declaredLength > 268435456)) {
            dispatchProfileC()
            FileLogger.w("UsbTransportLayer", "${getReceiveProfile()} CommandWorker容器长度非法: $declaredLength")
            recordFailure("read_data_invalid_competitor_container:$declaredLength")
            return null
        }
        val profile = getReceiveProfile()
        val opHex = opCode?.let { "0x" + String.format("%04X", it) } ?: "manual"
        val typeHex = String.format("%04X", containerType)
        logResponseCode(
            opCode,
            "PTP首包结果: profile=$profile, opCode=$opHex, request=${requestLength}B, result=$transferred, elapsed=${elapsedMs}ms, length=$declaredLength, type=0x$typeHex",
        )

        // PTP container type 2 is a data container and type 3 is a response container. A response
        // in the data phase means the device answered without sending data.
        when (containerType) {
            3 -> {
                FileLogger.d("UsbTransportLayer", "数据阶段: 检测到响应包(相机直接返回错误/无数据),缓存以供readResponse()使用")
                val responseCode = header.short.toInt() and 0xFFFF
                val actualTransactionId = header.int
                // The counter has to still hold this transaction's ID, so it must not be advanced
                // before the data phase is read.
                val expectedTransactionId = transactionIdCounter.get()
                if (actualTransactionId != expectedTransactionId) {
                    FileLogger.w("UsbTransportLayer", "数据阶段: 模式B响应事务ID不匹配 (期望=$expectedTransactionId, 收到=$actualTransactionId)")
                    // A mismatched ID is fatal only with a shared endpoint or in strict mode.
                    // Otherwise the response is still cached below.
                    if (sharedEndpoint || strictModeSwitch) {
                        recordFailure(
                            if (actualTransactionId > expectedTransactionId) {
                                "read_data_future_response_tx:$actualTransactionId>$expectedTransactionId"
                            } else {
                                "read_data_stale_response_tx:$actualTransactionId<$expectedTransactionId"
                            },
                        )
                        return null
                    }
                }

                // For example, declaredLength 20 gives (20-12)/4 = 2 parameters and a params array
                // of 3. A length of 8 gives -1, which the range check rejects.
                val paramCount = (declaredLength - 12) / 4
                if (paramCount in 0..100) {
                    // Slot 0 holds the response code, the rest the response parameters
                    val params = IntArray(paramCount + 1)
                    params[0] = responseCode
                    var index = 0
                    while (index < paramCount) {
                        // A container that declares more parameters than were received stops
                        // early. The rest of the slots stay 0.
                        if (header.remaining() < 4) {
                            FileLogger.w("UsbTransportLayer", "数据阶段: 响应包参数读取不完整 ($index/$paramCount)")
                            break
                        }
                        index++
                        params[index] = header.int
                    }
                    layer.slotFlags = params
                    FileLogger.d("UsbTransportLayer", "数据阶段: 已缓存响应包 - 代码=0x${String.format("%04X", responseCode)}, 事务ID=$actualTransactionId, 参数数=$paramCount")
                    // The method returns null even when the response was cached, so the caller
                    // gets no data and the result comes from slotFlags.
                    return null
                }
                FileLogger.w("UsbTransportLayer", "数据阶段: 模式B响应包paramCount异常 ($paramCount, length=$declaredLength)")
                return null
            }

            2 -> Unit
            else -> {
                FileLogger.w("UsbTransportLayer", "数据阶段: 未知容器类型 0x${String.format("%04X", containerType)} - 可能协议失步")
                dispatchProfileC()
                recordFailure("read_data_unknown_container:0x${String.format("%04X", containerType)}")
                return null
            }
        }

        // For a data container, the code field holds the operation code, which should echo the
        // request.
        val dataOpCode = header.short.toInt() and 0xFFFF
        val dataTransactionId = header.int
        // When the check is on and opCode is null, the comparison never matches and the read
        // fails.
        val shouldEnforceDataOpCode = strictModeSwitch || getReceiveProfile() in listOf(ReceiveProfile.ENDPOINT_FIRST, ReceiveProfile.CANON_COMPETITOR, ReceiveProfile.SONY_COMPETITOR)
        if (shouldEnforceDataOpCode && dataOpCode != opCode) {
            val expectedHex = String.format("%04X", opCode)
            val actualHex = String.format("%04X", dataOpCode)
            FileLogger.w("UsbTransportLayer", "数据阶段: DATA operation code不匹配 (profile=${getReceiveProfile()}, 期望=0x$expectedHex, 收到=0x$actualHex)")
            recordFailure("read_data_opcode_mismatch")
            return null
        }

        val expectedDataTransactionId = transactionIdCounter.get()
        if ((sharedEndpoint || strictModeSwitch) && dataTransactionId != expectedDataTransactionId) {
            FileLogger.w("UsbTransportLayer", "数据阶段: Data容器事务ID不匹配 (期望=$expectedDataTransactionId, 收到=$dataTransactionId, opCode=0x${String.format("%04X", dataOpCode)})")
            recordFailure(
                if (dataTransactionId > expectedDataTransactionId) {
                    "read_data_future_tx:$dataTransactionId>$expectedDataTransactionId"
                } else {
                    "read_data_stale_tx:$dataTransactionId<$expectedDataTransactionId"
                },
            )
            return null
        }

        val dataLength = declaredLength - 12
        // Dedicated profiles cut off bytes past the declared end. Other profiles treat them as an
        // error. For example, declared 112 and received 150 gives dataLength 100 and 138 received
        // bytes: a dedicated profile keeps 100, and any other profile rejects the read.
        val firstChunk = (transferred - 12).let { received ->
            if (isDedicatedProfile()) received.coerceAtMost(dataLength) else received
        }
        if (dataLength < 0 || firstChunk < 0 || (!isDedicatedProfile() && firstChunk > dataLength)) {
            FileLogger.w("UsbTransportLayer", "数据阶段: 容器长度无效: declared=$declaredLength, received=$transferred, payload=$dataLength, firstChunk=$firstChunk")
            return null
        }
        // An empty but valid data container returns an empty array rather than null, so the caller
        // can tell it apart from a failure and go on to read the response.
        if (dataLength == 0) {
            FileLogger.i("UsbTransportLayer", "数据阶段: 收到合法空DATA容器，继续读取Response: opCode=0x${String.format("%04X", dataOpCode)}, tx=$dataTransactionId")
            dispatchProfileA()
            return ByteArray(0)
        }

        // This exception is caught by the handler at the end of the method, so the caller gets
        // null and a read_data_exception failure.
        if (!isDedicatedProfile() && dataLength > 100 * 1024 * 1024) {
            FileLogger.e("UsbTransportLayer", "数据阶段: 数据过大 (${dataLength / 1024 / 1024}MB)，拒绝读取")
            throw IllegalStateException("数据过大 (${dataLength / 1024 / 1024}MB)，拒绝读取以防止OOM")
        }

        val remainingBytes = dataLength - firstChunk
        // Dedicated profiles fetch the whole remainder in one receiveAll call and skip the chunked
        // loop and the size cap.
        if (isDedicatedProfile() && remainingBytes > 0) {
            val output = ByteArray(dataLength)
            buffer.copyInto(output, 0, 12, 12 + firstChunk)
            val remainder = receiveAll(remainingBytes) ?: run {
                FileLogger.e("UsbTransportLayer", "${getReceiveProfile()} CommandWorker receiveAll失败: first=$firstChunk, remaining=$remainingBytes")
                return null
            }
            remainder.copyInto(output, firstChunk)
            dispatchProfileA()
            return output
        }

        // A remainder over 1 MiB goes to readChunked. If it fails, the method returns null and the
        // first chunk that was already read is dropped.
        if (remainingBytes > 1024 * 1024) {
            FileLogger.i("UsbTransportLayer", "数据阶段: 剩余${remainingBytes / 1024}KB > 1024KB阈值，使用管道化传输")
            val output = ByteArray(dataLength)
            buffer.copyInto(output, 0, 12, 12 + firstChunk)
            val remainder = readChunked(remainingBytes, timeoutMs)
            if (remainder != null) {
                remainder.copyInto(output, firstChunk)
                FileLogger.i("UsbTransportLayer", "数据阶段: 管道化传输成功 ${dataLength / 1024}KB")
                return output
            }
            FileLogger.e("UsbTransportLayer", "数据阶段: 管道化传输失败，已读取第一块 ${firstChunk / 1024}KB")
            return null
        }

        val output = ByteArray(dataLength)
        buffer.copyInto(output, 0, 12, 12 + firstChunk)
        // Progress is logged only for long timeouts and only when opCode is not a busy code, which
        // keeps frequent short polls quiet.
        if (timeoutMs > 1000 && !isBusyResponseCode(opCode)) {
            FileLogger.i("UsbTransportLayer", "数据阶段: 第一块读取 $firstChunk/$dataLength 字节")
        }

        // The chunk size comes from the receive profile, scaled from the buffer size.
        val chunkSize = getReceiveProfile().chunkSizeFor(layer.bufferSize)
        var offset = firstChunk
        while (offset < dataLength) {
            val wanted = minOf(dataLength - offset, chunkSize)
            var transferredChunk = connection.bulkTransfer(endpointIn, buffer, wanted, timeoutMs)
            var retryCount = 0
            // A zero or negative result is retried up to 3 times, 100 ms apart, so each chunk gets
            // at most 4 attempts.
            while (transferredChunk <= 0 && retryCount < 3) {
                retryCount++
                FileLogger.w("UsbTransportLayer", "数据阶段: chunk 读取失败 ($transferredChunk), 重试 $retryCount/3, 已读取 $offset/$dataLength 字节")
                delay(100L)
                transferredChunk = connection.bulkTransfer(endpointIn, buffer, wanted, timeoutMs)
            }
            if (transferredChunk <= 0) {
                FileLogger.e(
                    "UsbTransportLayer",
                    "数据阶段: chunk 重试 3 次后仍失败, 已读取 $offset/$dataLength 字节 (${offset * 100 / dataLength}%), 最后返回值=$transferredChunk",
                )
                recordFailure("read_data_chunk_failed:$transferredChunk")
                return null
            }
            if (retryCount > 0) {
                FileLogger.i(
                    "UsbTransportLayer",
                    "数据阶段: chunk 重试成功, 第 $retryCount 次, 收到 $transferredChunk 字节",
                )
            }
            // A chunk may be shorter than wanted. The offset moves forward by what actually
            // arrived, and the loop asks again for the rest.
            buffer.copyInto(output, offset, 0, transferredChunk)
            offset += transferredChunk
            // This logs when the latest chunk crossed a 1 MiB boundary. For example, a 16384-byte
            // chunk taking offset to 1056384 leaves 1056384 % 1048576 = 7808, which is below
            // 16384, so a line is logged.
            if (timeoutMs > 1000 && offset % (1024 * 1024) < transferredChunk) {
                FileLogger.d("UsbTransportLayer", "数据阶段: 进度 ${offset / 1024}KB/${dataLength / 1024}KB")
            }
        }

        if (timeoutMs > 1000 && !isBusyResponseCode(opCode)) {
            FileLogger.i("UsbTransportLayer", "数据阶段: 成功读取完整数据 ${offset / 1024}KB")
        }
        // dispatchProfileA runs on each successful data return except the pipelined readChunked
        // path.
        dispatchProfileA()
        return output
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops. Any other exception, including the
        // size-cap one, is turned into a recorded failure and null.
        if (e is CancellationException) throw e
        if (timeoutMs > 1000) {
            FileLogger.e("UsbTransportLayer", "读取数据阶段异常", e)
        }
        recordFailure("read_data_exception")
        return null
    }
}
