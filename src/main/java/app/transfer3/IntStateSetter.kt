package app.transfer3

import androidx.compose.runtime.MutableIntState
import com.example.paimalink.util.FileLogger

/** 整数状态设置器：kind 0 为压缩档位（记录日志），kind 1 为底部面板标签页 */
class IntStateSetter(private val state: MutableIntState, private val kind: Int) : (Int) -> Unit {
    override fun invoke(value: Int) {
        state.intValue = value
        if (kind == 0) FileLogger.i("TransferActivity", "压缩档位已更改: $value")
    }
}
