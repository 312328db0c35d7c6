/*
 * Runs one of two suspending jobs for TransferViewModel, chosen by kind. With 0 it collects upload
 * progress into an EventCollector and stays suspended while that flow emits. With any other value
 * it resets the MTP client.
 */
package transfer

import com.example.paimalink.ui.screen.EventCollector
import com.example.paimalink.util.FileLogger

/**
 * TransferViewModel 的协程任务：0 = 收集上传进度，其余 = 断开 MTP 连接。
 */
internal class TransferSuspendAction(
    val viewModel: TransferViewModel,
    val kind: Int,
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                viewModel.uploadProgressFlow.collect(EventCollector(viewModel, 7))
            }

            else -> {
                // A reset failure is only logged, so the cleanup coroutine ends quietly.
                try {
                    viewModel.mtpClient.reset()
                } catch (e: Exception) {
                    FileLogger.e("TransferViewModel", "MTP 断开失败", e)
                }
            }
        }
    }
}
