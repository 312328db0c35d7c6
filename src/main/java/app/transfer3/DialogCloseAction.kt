package app.transfer3

import androidx.compose.runtime.MutableState
import app.camera3.LoadMode
import com.example.paimalink.util.FileLogger

/**
 * The Sony storage dialog's quick load (kind 0): closes the dialog and sets the load mode the
 * waiting gallery scan needs, so the scan (keyed on the mode) runs for the newest
 * quick_load_photo_count photos. A click while a scan or a download runs does nothing.
 */
class DialogCloseAction(
    private val isLoadingPhotos: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val dialogVisible: MutableState<Boolean>,
    private val cameraBusy: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val loadingStyle: MutableState<DisplayMode>,
    private val loadingMessage: MutableState<String>,
    private val loadMode: MutableState<LoadMode?>,
    private val quickLoadCount: MutableState<Int>,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        if (scanning.value || downloading.value) return
        dialogVisible.value = false
        cameraBusy.value = false
        isLoadingPhotos.value = true
        loadingStyle.value = DisplayMode.Inline
        loadingMessage.value = "正在快速加载最新 ${quickLoadCount.value} 张…"
        loadMode.value = LoadMode.QUICK
        FileLogger.i("TransferActivity", "Sony存储: 用户选择快速加载 ${quickLoadCount.value} 张")
    }
}
