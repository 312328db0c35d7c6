/*
 * A no-argument action that starts a photo load unless one is already running. It calls its
 * callbacks in a fixed order with Full display mode, passing "full" when kind is 0 and "quick" for
 * any other value.
 */
package app.transfer3

import com.example.paimalink.util.FileLogger

class LoadModeAction(
    private val loading: Boolean,
    private val onStart: (Boolean) -> Unit,
    private val onMode: (DisplayMode) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onLoad: (String) -> Unit,
    private val onDone: () -> Unit,
    private val onFinish: (Boolean) -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (loading) return
        onStart(true)
        onMode(DisplayMode.Full)
        onStatus("正在加载...")
        onLoad(if (kind == 0) "full" else "quick")
        onDone()
        onFinish(false)
        FileLogger.i("TransferActivity", if (kind == 0) "用户选择全量加载" else "用户选择快速加载")
    }
}
