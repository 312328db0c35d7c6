package app.ui.transfer

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.transfer3.LoadingOverlayLambda

/** 正在连接相机：转圈和当前状态文字，取消按钮。 */
@Composable
fun MTPLoadingDialog(visible: Boolean, message: String, onCancel: () -> Unit) {
    if (!visible) return
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        dismissButton = { TextButton(onClick = onCancel, content = ComposeButtonLabelLambda.mtpLoadingCancel) },
        title = { ConnectingCameraTitleText.instance.invoke(currentComposer, 6) },
        text = { LoadingOverlayLambda(message)() },
        containerColor = Color(0xFFFFF5E6),
        tonalElevation = 8.dp,
    )
}
