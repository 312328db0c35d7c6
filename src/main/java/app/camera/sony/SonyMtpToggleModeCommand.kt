/*
 * Sends the Sony mode-switch operation over a command channel and reports whether the camera
 * accepted it, both as the return value and through the supplied deferred. The command runs
 * outside a session, cannot be cancelled and may be retried.
 */
package app.camera.sony

import app.channel.CommandChannel
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CompletableDeferred

/**
 * Sony MTP切换命令
 *
 * 用于切换相机的通信模式（PTP/MTP）。
 *
 * 发送命令 0x9212，参数为 (2, 模式标志, 0)，模式标志 1=MTP, 0=PTP。
 *
 * @param toMtp 是否切换到MTP模式（true=MTP, false=PTP）
 * @param deferred 结果回调
 */
class SonyMtpToggleModeCommand(
    private val toMtp: Boolean,
    private val deferred: CompletableDeferred<Boolean>
) : PtpCommand {

    /**
     * The queue priority comes from the MODE_TOGGLE command type.
     */
    override val state: Priority = SonyCommandType.MODE_TOGGLE.priority
    override val isCancellable = false  // 模式切换不可取消
    override val requiresSession = false
    /**
     * On a retry the deferred keeps its first result, because completing a CompletableDeferred a
     * second time has no effect.
     */
    override val isRetryable = true

    private val TAG = "SonyMtpToggleModeCommand"

    /**
     * 执行模式切换命令
     *
     * @param channel USB命令通道
     * @return 命令执行结果
     */
    override suspend fun execute(channel: CommandChannel): Boolean {
        return try {
            // For example, toMtp=true sends the parameters (2, 1, 0).
            val param = if (toMtp) 1 else 0
            val targetMode = if (toMtp) "MTP" else "PTP"

            FileLogger.i(TAG, "开始切换到${targetMode}模式 (参数=$param)")

            // 发送模式切换命令
            val result = channel.sendRaw(
                opCode = 0x9212,
                params = intArrayOf(2, param, 0)  // 第二个参数为MTP模式标志
            )

            // Only the response code decides success here. Whether the mode actually changed is
            // reported separately by the controller's interrupt handling.
            if (result.isOk) {
                FileLogger.i(TAG, "模式切换命令发送成功，等待中断端点确认")
                // 注意：实际确认需要通过中断端点事件
                // 这里只表示命令发送成功
                deferred.complete(true)
                true
            } else {
                // The code is logged as four uppercase hex digits, so 8217 logs as 0x2019.
                FileLogger.e(TAG, "模式切换命令失败: 响应码=0x" + String.format("%04X", result.responseCode))
                deferred.complete(false)
                false
            }
        } catch (e: Exception) {
            // Any exception during sending still completes the deferred with false, so a waiter
            // does not hang.
            FileLogger.e(TAG, "模式切换命令异常", e)
            deferred.complete(false)
            false
        }
    }

    override val commandName: String = TAG
}
