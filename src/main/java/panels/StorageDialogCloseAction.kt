package panels

import androidx.compose.runtime.MutableState
import app.camera3.LoadMode
import app.transfer3.DialogCloseAction
import app.transfer3.DisplayMode

/** The Sony storage dialog's full load: [DialogCloseAction] with the FULL load mode. */
class StorageDialogCloseAction(
    isLoadingPhotos: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
    cameraBusy: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    loadingStyle: MutableState<DisplayMode>,
    loadingMessage: MutableState<String>,
    loadMode: MutableState<LoadMode?>
) : DialogCloseAction(
    isLoadingPhotos, scanning, dialogVisible, cameraBusy, downloading, loadingStyle, loadingMessage, loadMode, null, 1
)
