/*
 * Adapts the activity and the lazily created view model into a composable that takes scaffold
 * padding. It forwards the activity's fields and callbacks to TransferScreen, and it shows a
 * non-dismissable-looking alert while showAlert is true. Its callbacks are wrapped in remember so
 * the same instances survive recomposition.
 */
package app.transfer3

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.camera.DispatchLambda
import app.imageloader.DependencyProvider
import app.ui.transfer.StateSetterLambda
import com.example.paimalink.TransferActivity
import transfer.TransferViewModel

class TransferScreenLambda (
    val label: String,
    val activity: TransferActivity,
    val uiState: Lazy<TransferViewModel>,
    val readyState: MutableState<Boolean>,
    val showAlert: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(
        innerPadding: PaddingValues
    ) {
        // Resolving the lazy creates the view model on first access.
        val state = uiState.value
        val cameraService = activity.cameraService
        val autoStartPending = activity.autoStartPending
        val handler = activity.usbConnectionHandler
        // This is keyed on the handler, so a new bound reference is made only when the activity
        // exposes a different handler object.
        val handlerProp = remember(handler) { handler::requestStartupPermission }
        val readyState1 = readyState.value
        // This remember has no key, so it keeps the first readyState even if a different
        // MutableState is passed later. The cast only widens the type for StateSetterLambda.
        val setter = remember {StateSetterLambda (readyState as MutableState<Any?>, 7)}
        val dispatch = remember (activity) { DispatchLambda (29, activity, showAlert) }

        TransferScreen(
            viewModel = state,
            hostPageIndicator = label,
            cameraService = cameraService,
            usbCameraConnected = autoStartPending,
            onShowExitConfirmDialog = handlerProp,
            messageBoxVisible = readyState1,
            onExitConfirmChanged = setter,
            onExit = dispatch as () -> Unit,
            modifier = Modifier.padding(innerPadding)
        )
        // Reading showAlert.value here subscribes this composable, so toggling it adds or removes
        // the dialog. Its confirmButton is empty.
        if (showAlert.value) {
            val dismissRequest = remember{DependencyProvider(5)}
            AlertDialog(
                onDismissRequest = dismissRequest as () -> Unit,
                confirmButton = {},
                title = { Text("正在恢复相机保存位置") },
                text = { Text("请保持 USB 连接，确认机身设置后将退出传输。") }
            )
        } // showAlert
    }
}
