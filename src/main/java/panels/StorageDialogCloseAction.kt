package panels

import androidx.compose.runtime.MutableState
import app.camera3.LoadMode
import app.transfer3.DisplayMode
import com.example.paimalink.util.FileLogger

/**
 * The Sony storage dialog's full load: closes the dialog and sets the FULL load mode the waiting
 * gallery scan needs. A click while a scan or a download runs does nothing.
 */
class StorageDialogCloseAction(
    private val isLoadingPhotos: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val dialogVisible: MutableState<Boolean>,
    private val cameraBusy: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val loadingStyle: MutableState<DisplayMode>,
    private val loadingMessage: MutableState<String>,
    private val loadMode: MutableState<LoadMode?>
) : () -> Unit {
    override fun invoke() {
        if (scanning.value || downloading.value) return
        dialogVisible.value = false
        cameraBusy.value = false
        isLoadingPhotos.value = true
        loadingStyle.value = DisplayMode.Inline
        loadingMessage.value = "正在加载全部照片…"
        loadMode.value = LoadMode.FULL
        FileLogger.i("TransferActivity", "Sony存储: 用户选择全量加载")
    }
}
