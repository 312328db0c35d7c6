package app.ui.transfer

import app.camera3.LoadMode
import com.example.paimalink.util.FileLogger

/**
 * action selects what onSelected receives. 0 passes null, 1 passes the default load mode (QUICK) and 4 passes
 * true. Every other value, including unknown codes, passes false.
 */
internal class DialogActionCallback(
    private val onSelected: (Any?) -> Unit,
    private val action: Int
) : () -> Unit {

    override fun invoke() {
        when (action) {
            0 -> onSelected(null)
            1 -> onSelected(LoadMode.QUICK)
            2 -> { onSelected(false); FileLogger.i("TransferActivity", "用户选择不加载照片") }
            3 -> { onSelected(false); FileLogger.i("TransferActivity", "用户取消退出") }
            // Unlike the cancel branches, this one logs before notifying.
            4 -> { FileLogger.i("TransferActivity", "返回按钮被点击"); onSelected(true) }
            5 -> { onSelected(false); FileLogger.i("TransferActivity", "用户取消清除缓存") }
            6 -> { onSelected(false); FileLogger.i("TransferActivity", "用户取消删除照片") }
            7 -> onSelected(false)
            else -> onSelected(false)
        }
    }
}
