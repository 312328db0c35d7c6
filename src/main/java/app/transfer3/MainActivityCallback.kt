package app.transfer3

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.paimalink.MainActivity
import com.example.paimalink.ui.screen.UploadTransport
import com.example.paimalink.util.FileLogger

class MainActivityCallback(
    private val activity: MainActivity,
    private val dialogState: MutableState<Boolean>,
    private val screenState: MutableState<UploadTransport?>,
    private val mode: Int
) : () -> Unit {

    /**
     * Mode 0 handles a successful binding: it closes the dialog, clears the screen and shows a
     * toast. Any other mode opens the PC transfer screen.
     */
    override fun invoke() {
        when (mode) {
            0 -> {
                FileLogger.i(activity.logTag, "Binding successful, returning to main screen")
                dialogState.value = false
                screenState.value = null
                Toast.makeText(activity, "绑定成功！", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // The dialog is closed before the screen switches, and transfer mode is then
                // turned off.
                dialogState.value = false
                screenState.value = UploadTransport.PC_TRANSFER
                activity.setTransferMode(false)
            }
        }
    }
}
