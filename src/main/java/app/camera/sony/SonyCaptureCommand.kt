/*
 * Triggers a remote shutter by sending the same PTP data-out transaction twice, one second apart,
 * over the command channel. The outcome is reported through the suspending resultCallback. The
 * first failed send stops the sequence, logs the response code and reports false, while two
 * successful sends report true. Cancellation propagates without a callback, and any other
 * exception is logged and reported as false.
 */
package app.camera.sony

import app.channel.CommandChannel
import camera.ptp.Access
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Sony远程拍摄命令
 * 
 * 在Sony相机模式下执行快门操作
 */
class SonyCaptureCommand(
    private val resultCallback: suspend (Boolean) -> Unit
) : PtpCommand {

    private val tag = "SonyCaptureCommand"
    
    override val commandName: String = "SonyCaptureCommand"
    override val state: Priority = SonyCommandType.CAPTURE.priority
    override val isCancellable: Boolean = true
    override val isRetryable: Boolean = false
    override val requiresSession: Boolean = false
    
    override suspend fun execute(channel: app.channel.CommandChannel): Boolean {
        // Every non-cancelled exit path reports through resultCallback, and the returned value matches what was
        // reported.
        return try {
            FileLogger.i(tag, "开始Sony远程拍摄")
            
            // 构造快门操作数据
            val controlData = ByteBuffer.allocate(2).apply {
                // The payload is the 16-bit value 2 in little-endian order, giving the bytes 02
                // 00.
                order(ByteOrder.LITTLE_ENDIAN)
                putShort(0x0002.toShort())
            }.array()
            
            // One spec object is reused for both sends. Both therefore carry the same op code,
            // parameter, 2-byte payload, 30-second timeout and DEVICE_BUSY retry policy.
            val longPressSpec = PtpTransactionSpec(
                opCode = 0x9207,
                params = intArrayOf(0xD2C2),
                dataPhase = DataDirection.OUT,
                outboundData = controlData,
                timeoutMs = 30000,
                retryPolicy = Access.DEVICE_BUSY
            )
            
            val longPressResult = channel.execute(longPressSpec)
            // Any result that is not Success counts as failure. Its response code is logged as
            // four hex digits, and the delay and second send are skipped.
            if (longPressResult !is Success) {
                FileLogger.e(tag, "第一次快门操作失败: 0x${String.format("%04X", longPressResult.commandResult.responseCode)}")
                resultCallback(false)
                return false
            }
            
            // 延迟1秒
            delay(1000)
            
            // 再次执行快门操作
            val reLongPressResult = channel.execute(longPressSpec)
            if (reLongPressResult !is Success) {
                FileLogger.e(tag, "第二次快门操作失败: 0x${String.format("%04X", reLongPressResult.commandResult.responseCode)}")
                resultCallback(false)
                return false
            }
            
            FileLogger.i(tag, "Sony远程拍摄完成")
            resultCallback(true)
            true
            
        } catch (e: CancellationException) {
            // The exception is rethrown so coroutine cancellation is not swallowed by the generic
            // Exception handler below.
            throw e
        } catch (e: Exception) {
            // Other exceptions from either send or the delay are logged and reported as a failed
            // capture.
            FileLogger.e(tag, "Sony远程拍摄异常", e)
            resultCallback(false)
            false
        }
    }
}
