/*
 * Produces a no-argument action that closes a dialog on the MainActivity screen and then updates a
 * screen state chosen by mode. Mode 0 clears that state to null and shows a success toast; any
 * other mode sets it to PC_TRANSFER and turns transfer mode off on the activity.
 */
package app.transfer3

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.paimalink.MainActivity
import com.example.paimalink.ui.screen.UploadTransport
import com.example.paimalink.util.FileLogger

class MainActivityCallback(
    private val activity: MainActivity,
    private val dialogState: MutableState<Boolean>,
    // Mode 0 gets the error-message state, any other mode the transport state
    private val screenState: MutableState<*>,
    private val mode: Int
) : () -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        // The cast is unchecked, so a state of the wrong type goes unnoticed here and only fails
        // where its value is later read.
        val screenState = screenState as MutableState<Any?>
        when (mode) {
            0 -> {
                FileLogger.i(activity.logTag, "Binding successful, returning to main screen")
                dialogState.value = false
                screenState.value = null
                Toast.makeText(activity, "绑定成功！", Toast.LENGTH_SHORT).show()
            }
            else -> {
                dialogState.value = false
                screenState.value = UploadTransport.PC_TRANSFER
                activity.setTransferMode(false)
            }
        }
    }
}
