/*
 * Drains or scans the IN endpoint of a UsbTransportLayer, reading each packet through the layer's
 * dedicated worker when it uses one and through a direct bulkTransfer otherwise. The single
 * constructor Int plays two roles: flushBuffer treats it as a packet limit, with Int.MAX_VALUE
 * meaning read until empty, while searchBuffer treats it as the transaction ID to match. Both
 * methods log and swallow ordinary exceptions but rethrow CancellationException so that coroutine
 * cancellation still propagates.
 */
package usb.transport

import com.example.paimalink.util.FileLogger

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

internal class UsbBufferCoroutine(
    private val usbConnection: UsbTransportLayer,
    private val txIdOrLimit: Int,
) {
    suspend fun flushBuffer() {
        try {
            val bufferSize = usbConnection.bufferSize
            val dummyBuffer = ByteArray(bufferSize)
            // Int.MAX_VALUE 表示"读到缓冲区为空即止"（读连续 3 次 timeout 视为空）。
            val flushLimit = if (txIdOrLimit == Int.MAX_VALUE) 5000 else txIdOrLimit  // 安全上限 5000
            // With a finite limit such as 3, the loop reads at most three packets and stops at the
            // first empty read; only the Int.MAX_VALUE mode tolerates empty reads.
            val readUntilEmpty = txIdOrLimit == Int.MAX_VALUE
            FileLogger.d("UsbTransportLayer", "开始清空USB缓冲区（模式=${if (readUntilEmpty) "read-until-empty" else "最多${txIdOrLimit}包"}）")

            var packetCount = 0
            var consecutiveTimeouts = 0
            var totalBytes = 0L

            for (i in 1..flushLimit) {
                val timeout = 20  // 20ms
                // 使用专用读取路径
                val bytesRead = if (usbConnection.usesDedicatedWorker()) {
                    usbConnection.readSinglePacket(dummyBuffer, bufferSize, timeout.toLong())
                } else {
                    usbConnection.connection.bulkTransfer(
                        usbConnection.endpointIn, dummyBuffer, bufferSize, timeout
                    )
                }

                // A zero or negative count, meaning a timeout or a failed transfer, is handled as
                // an empty read; only positive counts add to the totals.
                if (bytesRead > 0) {
                    packetCount++
                    totalBytes += bytesRead
                    // Only consecutive empty reads count, so a single timeout between packets does
                    // not end the read-until-empty mode.
                    consecutiveTimeouts = 0  // 重置连续超时计数
                    FileLogger.v("UsbTransportLayer", "清空第${i}包: ${bytesRead}字节")
                } else {
                    // 缓冲区为空：固定包数模式立即停止，
                    // read-until-empty 模式连续3次超时才真正退出
                    consecutiveTimeouts++
                    if (!readUntilEmpty || consecutiveTimeouts >= 3) {
                        break
                    }
                }

                // 安全上限告警
                if (readUntilEmpty && i >= 5000) {
                    FileLogger.w("UsbTransportLayer", "⚠️ flush 达到安全上限 5000 包，强制停止")
                }
                if (!readUntilEmpty && i == txIdOrLimit) {
                    break
                }
            }

            if (packetCount > 0) {
                FileLogger.i("UsbTransportLayer", "🧹 已清空 $packetCount 个残留数据包，共 $totalBytes 字节")
            } else {
                FileLogger.v("UsbTransportLayer", "缓冲区已是空的，无需清理")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("UsbTransportLayer", "清空缓冲区异常", e)
        }
    }

    /**
     * Returns an array whose element 0 is the response code and whose later elements are the
     * parameters; returns null when no match is found or an exception is caught.
     */
    suspend fun searchBuffer(): IntArray? {
        try {
            FileLogger.i("UsbTransportLayer", "🔍 开始搜索缓冲区，期望事务ID=$txIdOrLimit")

            // 尝试最多20个数据包
            for (packetNum in 1..20) {
                // A fresh 512-byte array is used for each packet, and each read asks for at most
                // 512 bytes.
                val searchBuffer = ByteArray(512)  // 每个数据包512字节缓冲区

                // 尝试读取一个数据包（使用专用读取路径）
                val timeout = 500  // 500ms超时
                val bytesRead = if (usbConnection.usesDedicatedWorker()) {
                    usbConnection.readSinglePacket(searchBuffer, 512, 500)
                } else {
                    usbConnection.connection.bulkTransfer(
                        usbConnection.endpointIn, searchBuffer, 512, timeout
                    )
                }

                // A negative or zero count from a timeout or a failed transfer also ends the
                // search here.
                if (bytesRead < 12) {  // 至少需要消息头12字节
                    FileLogger.d("UsbTransportLayer", "搜索结束：第${packetNum}个包数据不足(${bytesRead}字节)")
                    break  // 数据不足，停止搜索
                }

                // The header is read little-endian as a 4-byte length, 2-byte type, 2-byte code
                // and 4-byte transaction ID, 12 bytes in all; the parameters follow it.
                val searchPb = ByteBuffer.wrap(searchBuffer, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN)
                val searchSize = searchPb.int
                // Masking with 0xFFFF keeps the 16-bit type as an unsigned value.
                val searchType = searchPb.short.toInt() and 0xFFFF
                val searchCode = searchPb.short.toInt() and 0xFFFF
                val searchId = searchPb.int

                FileLogger.d("UsbTransportLayer", "搜索第${packetNum}包: TxID=$searchId, 响应码=0x${String.format("%04X", searchCode)}")

                // 类型 3 为响应包
                if (searchId == txIdOrLimit && searchType == 3) {
                    FileLogger.i("UsbTransportLayer", "✅ 在第${packetNum}个包找到匹配响应")
                    // 找到响应，计算参数数量（去掉12字节消息头）
                    val paramsCount = minOf((searchSize - 12) / 4, searchPb.remaining() / 4)
                    val searchResult = IntArray(paramsCount + 1)
                    searchResult[0] = searchCode  // 第一个元素是响应码

                    // 读取参数
                    for (k in 0 until paramsCount) {
                        if (searchPb.remaining() >= 4) {
                            searchResult[k + 1] = searchPb.int
                        }
                    }

                    return searchResult
                }
                // 如果不是目标响应，继续读取下一个包
            }
            FileLogger.w("UsbTransportLayer", "搜索失败：在20个包中未找到TxID=$txIdOrLimit")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e("UsbTransportLayer", "搜索缓冲区异常", e)
        }
        return null
    }
}
