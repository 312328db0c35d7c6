package app.transfer3

import androidx.compose.runtime.MutableState
import app.camera3.LoadMode
import com.example.paimalink.util.FileLogger

/**
 * The Sony storage dialog's load buttons: closes the dialog and sets the load mode the waiting gallery
 * scan needs (keyed on the mode). Kind 0 is the quick load of the newest quick_load_photo_count photos;
 * any other kind is the full load (StorageDialogCloseAction). A click while a scan or a download runs
 * does nothing.
 */
open class DialogCloseAction(
    private val isLoadingPhotos: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val dialogVisible: MutableState<Boolean>,
    private val cameraBusy: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val loadingStyle: MutableState<DisplayMode>,
    private val loadingMessage: MutableState<String>,
    private val loadMode: MutableState<LoadMode?>,
    private val quickLoadCount: MutableState<Int>?,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        if (scanning.value || downloading.value) return
        dialogVisible.value = false
        cameraBusy.value = false
        isLoadingPhotos.value = true
        loadingStyle.value = DisplayMode.Inline
        val quick = kind == 0
        loadingMessage.value = if (quick) "正在快速加载最新 ${quickLoadCount?.value} 张…" else "正在加载全部照片…"
        loadMode.value = if (quick) LoadMode.QUICK else LoadMode.FULL
        FileLogger.i("TransferActivity", if (quick) "Sony存储: 用户选择快速加载 ${quickLoadCount?.value} 张" else "Sony存储: 用户选择全量加载")
    }
}
