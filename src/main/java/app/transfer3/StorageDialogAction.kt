/*
 * Dialog callback whose effect depends on kind. Kinds 0 and 3 set the held state to true and
 * return Unit, and kind 0 also logs the dialog opening. Every other kind returns the state's
 * current value without changing it.
 */
package app.transfer3

import androidx.compose.runtime.MutableState
import com.example.paimalink.util.FileLogger

/**
 * 存储卡 Dialog 回调
 */
class StorageDialogAction(
    private val state: MutableState<*>,
    private val kind: Int
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // 显示存储卡选择对话框
                (state as MutableState<Boolean>).value = true
                FileLogger.i("TransferActivity", "打开存储卡选择对话框")
                Unit
            }
            // Kinds 1, 2, 4 and any unlisted kind give the same read-only result, so a caller has
            // to know which state it passed in to interpret the returned value.
            1 -> state.value
            2 -> state.value
            3 -> {
                (state as MutableState<Boolean>).value = true
                Unit
            }
            4 -> state.value
            else -> state.value
        }
    }
}
