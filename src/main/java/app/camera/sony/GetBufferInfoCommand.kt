/*
 * Asks a Sony camera over the command channel for its extended device property data and reduces
 * the answer to one BufferStatus, reported through statusCallback. execute sends one transaction
 * that receives data from the device. It passes a non-empty payload to
 * SonyCameraManager.findShootingFileInfo and tests bit 15 of the value that comes back. Protocol
 * errors, transport errors and thrown exceptions each map to their own status. The returned
 * Boolean is true when a status was read or the device answered with one of the two unsupported
 * codes, and false otherwise; on a transport failure the error code also goes to
 * errorCodeCallback.
 */
package app.camera.sony

import app.channel.CommandChannel
import com.example.paimalink.camera.command.PtpCommand
import camera.ptp.Access
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.ProtocolError
import camera.ptp.PtpTransactionSpec
import camera.ptp.ReceiveBudget
import camera.ptp.Success
import camera.ptp.TransportError
import app.camera.session.SonyCameraManager
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException

/**
 * Sony 获取缓冲区信息命令（SDIO_GetAllExtDevicePropInfo）
 *
 * 从返回的属性数据中读取 Shooting File Info，bit15 置位表示缓冲区有照片。
 */
class GetBufferInfoCommand(
    val statusCallback: (BufferStatus) -> Unit,
    val errorCodeCallback: (Int) -> Unit
) : PtpCommand {

    private val TAG = "SonyGetBufferInfoCommand"

    /** 命令名称 */
    override val commandName: String = "SonyGetBufferInfoCommand"

    /**
     * Every outcome, a thrown exception included, ends in a statusCallback call, so a caller
     * always hears a status even when the return value is false.
     */
    override suspend fun execute(channel: CommandChannel): Any? {
        return try {
            // ========== 发送 SDIO_GetAllExtDevicePropInfo（0x9209）==========
            // 数据方向: IN（设备 → 主机）
            val result = channel.execute(
                PtpTransactionSpec(
                    opCode = 0x9209,
                    dataPhase = DataDirection.IN,
                    timeoutMs = 500,
                    retryPolicy = Access.RECEIVE_ONLY,
                    onNikonData = null
                )
            )

            when (result) {
                is Success -> {
                    val propData = result.commandResult.data
                    if (propData != null && propData.isNotEmpty()) {
                        // ========== 从属性数据中查找 Shooting File Info ==========
                        val shootingFileInfo = SonyCameraManager.findShootingFileInfo(propData)

                        // A null means the property was not found in the payload. This is reported
                        // as STATUS_UNAVAILABLE but still counts as a successful read, so the
                        // branch returns true.
                        if (shootingFileInfo == null) {
                            // Shooting File Info 属性不存在
                            statusCallback.invoke(BufferStatus.STATUS_UNAVAILABLE)
                        } else {
                            // 判断 bit15 是否置位
                            val hasPhoto = (shootingFileInfo and 0x8000) != 0
                            // Bit 15 alone decides the status: 0x8001 masks to 0x8000 and gives
                            // HAS_PHOTO, while 0x0001 masks to 0 and gives NO_PHOTO.
                            val bufferStatus = if (hasPhoto) {
                                FileLogger.v(TAG, "✓ 缓冲区有照片，Shooting File Info = 0x" + "%04X".format(shootingFileInfo))
                                BufferStatus.HAS_PHOTO
                            } else {
                                BufferStatus.NO_PHOTO
                            }
                            statusCallback.invoke(bufferStatus)
                        }
                        true
                    } else {
                        // 成功但无数据
                        FileLogger.w(TAG, "SDIO_GetAllExtDevicePropInfo成功但属性DATA为空")
                        statusCallback.invoke(BufferStatus.ERROR)
                        // A missing or empty payload counts as a failed read, even though the
                        // transaction itself succeeded.
                        false
                    }
                }
                is ProtocolError -> {
                    val code = result.commandResult.responseCode
                    val hexCode = "0x${"%04X".format(code)}"
                    if (code == 0x2005 || code == 0x200A) {
                        // 能力不支持（设备不支持读取缓冲区属性）
                        FileLogger.w(TAG, "SDIO_GetAllExtDevicePropInfo能力不支持: $hexCode（不视为传输失败）")
                        statusCallback.invoke(BufferStatus.UNSUPPORTED)
                    } else {
                        // 其他协议错误
                        FileLogger.w(TAG, "SDIO_GetAllExtDevicePropInfo响应码错误: $hexCode")
                        statusCallback.invoke(BufferStatus.ERROR)
                    }
                    // Only the two unsupported codes return true, so a camera that cannot report
                    // its buffer is not counted as a failed command.
                    code == 0x2005 || code == 0x200A
                }
                is TransportError -> {
                    FileLogger.e(TAG, "SDIO_GetAllExtDevicePropInfo传输失败: ${result.transportError.message}")
                    val txCode = result.transportError.code
                    // The raw transport code is sent before the status, so a listener already has
                    // the code when TRANSPORT_ERROR arrives.
                    errorCodeCallback.invoke(txCode)
                    statusCallback.invoke(BufferStatus.TRANSPORT_ERROR)
                    false
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates, instead of being caught below
            // and turned into an ERROR status.
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取缓冲区信息异常: ${e.message}")
            statusCallback.invoke(BufferStatus.ERROR)
            false
        }
    }

    override val requiresSession: Boolean = false

    override val state: Priority = Priority.NORMAL

    override val isRetryable: Boolean = true

    override val isCancellable: Boolean = false

    companion object {
        val DEFAULT_SPEC = ReceiveBudget()
    }
}
