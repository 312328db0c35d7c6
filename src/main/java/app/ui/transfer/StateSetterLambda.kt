/*
 * Writes an untyped value into a shared Compose MutableState, with the integer type fixed at
 * construction choosing how the value is cast, checked or logged. Each instance is bound to one
 * state and serves as a (Any?) -> Unit setter. Each call to invoke casts the argument again and
 * either assigns it directly, filters it, logs it or hands it to writeFlag. Type 5 is the
 * exception: it does not change the state but reads it as a list to build lazy list items.
 */
package app.ui.transfer

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.transfer3.DisplayMode
import app.transfer3.writeFlag
import app.mtp.importer.ImportState
import com.example.paimalink.util.FileLogger
import ui.dialog.UploadQueueItemText

// 状态设置器类：按 type 选择对应的状态更新逻辑
class StateSetterLambda(state: MutableState<*>, val type: Int) : Function1<Any?, Unit> {
    /**
     * The wildcard state is recast once so every branch can assign to it. If a type is paired with
     * the wrong kind of value, the mismatch only shows up when invoke runs, as a
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    val state = state as MutableState<Any?>

    override fun invoke(value: Any?) {
        when (type) {
            0 -> state.value = value as Boolean
            1 -> state.value = value as String
            2 -> state.value = value as String
            3 -> {
                val str = value as String
                // Only strings of at most two characters, all ASCII digits, are stored. For
                // example, "7" and "42" are kept, while "123" and "4a" are dropped silently,
                // leaving the old value in place.
                if (str.length <= 2 && str.all { it in '0'..'9' }) {
                    state.value = str
                }
            }
            4 -> state.value = value as Boolean
            5 -> {
                // 特殊处理：用于LazyListScope.items
                val scope = value as LazyListScope
                // Here the argument is the LazyListScope, not a new value. One item is emitted per
                // list element, and each item renders through UploadQueueItemText with the same
                // state and its index.
                scope.items((state.value as List<*>).size) { index ->
                    with(UploadQueueItemText(state as MutableState<List<String>>)) { invoke(index) }
                }
            }
            6 -> state.value = value as String
            7 -> state.value = value as Boolean
            // Types 8 to 14 store the value and then log the new setting under the
            // TransferActivity tag. Types 9 and 11 log a readable label for true and false instead
            // of the raw boolean.
            8 -> {
                val boolValue = value as Boolean
                state.value = boolValue
                FileLogger.i("TransferActivity", "全自动传输设置已更改: $boolValue")
            }
            9 -> {
                val boolValue = value as Boolean
                state.value = boolValue
                FileLogger.i("TransferActivity", "照片排序模式已更改: ${if (boolValue) "按拍摄时间" else "按下载时间"}")
            }
            10 -> {
                val stringValue = value as String
                state.value = stringValue
                FileLogger.i("TransferActivity", "数字网格布局已更改: $stringValue")
            }
            11 -> {
                val boolValue = value as Boolean
                state.value = boolValue
                FileLogger.i("TransferActivity", "0按钮位置已更改: ${if (boolValue) "最前" else "最后"}")
            }
            12 -> {
                val boolValue = value as Boolean
                state.value = boolValue
                FileLogger.i("TransferActivity", "停留在大图模式: $boolValue")
            }
            13 -> {
                val boolValue = value as Boolean
                state.value = boolValue
                FileLogger.i("TransferActivity", "自动跳到下一张: $boolValue")
            }
            14 -> {
                val stringValue = value as String
                state.value = stringValue
                FileLogger.i("TransferActivity", "预览图质量已更改: $stringValue")
            }
            15 -> state.value = value as Boolean
            16 -> state.value = value as Boolean
            17 -> state.value = value as Boolean
            18 -> state.value = value as Boolean
            19 -> state.value = value as Boolean
            20 -> state.value = value as Set<String>
            21 -> state.value = value as Int
            // The write goes through writeFlag instead of a direct assignment.
            22 -> writeFlag(state as MutableState<Boolean>, value as Boolean)
            23 -> state.value = value as DisplayMode
            24 -> state.value = value as String
            // Null passes this cast, so the state can be cleared. Any type not listed, including
            // negative numbers or numbers above 27, falls to the last branch, which stores a
            // nullable ImportState.
            25 -> state.value = value as String?
            26 -> state.value = value as Boolean
            27 -> state.value = value as Boolean
            else -> state.value = value as ImportState?
        }
    }
}
