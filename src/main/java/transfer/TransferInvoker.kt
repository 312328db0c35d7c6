/*
 * Wraps one of three TransferViewModel actions as a no-argument function, chosen by kind. With 0
 * it returns the upload queue's online state, with 1 it fetches a session for sourceName, and with
 * any other value it clears the current task and the selection.
 */
package transfer

import app.transfer2.TransferV2Client
import com.example.paimalink.util.FileLogger

/**
 * TransferViewModel 的回调：0 = 上传队列在线状态，1 = 获取传输会话，其余 = 返回九宫格视图。
 */
internal class TransferInvoker(
    val requireViewModel: TransferViewModel,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            requireViewModel.uploadQueue.isOnline()
        }

        1 -> {
            TransferV2Client.getSession(
                requireViewModel.appContext.applicationContext,
                requireViewModel.sourceName
            )
        }

        else -> {
            FileLogger.i("TransferActivity", "返回九宫格视图")
            requireViewModel.setCurrentTask(null)
            requireViewModel.clearSelectedItem()
            // Returning Unit gives every branch a value for the Any? result.
            Unit
        }
    }
}
