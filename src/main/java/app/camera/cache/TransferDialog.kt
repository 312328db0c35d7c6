package app.camera.cache

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import app.ui.transfer.QuickConnectButtonContent2
import app.ui.transfer.QuickConnectDialogContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Quick connect to the cached PC: confirm verifies and connects, "重新扫码" opens the scanner,
 * dismiss leaves transfer mode. While verifying, only the running check can end the dialog.
 */
@Composable
fun TransferDialog(
    visible: Boolean,
    connectState: ServerConnectionCache,
    verifying: Boolean,
    onConfirm: () -> Unit,
    onScanNew: () -> Unit,
    onDismiss: () -> Unit
) {
    if (!visible) return
    AlertDialog(
        onDismissRequest = { if (!verifying) onDismiss() },
        title = { Text("快速连接", color = Color(0xFF8B4513), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = { QuickConnectDialogContent(verifying, connectState) },
        confirmButton = { Button(onClick = onConfirm, enabled = !verifying) { Text("连接") } },
        dismissButton = {
            Row {
                QuickConnectButtonContent2(verifying, onScanNew)()
                TextButton(onClick = onDismiss, enabled = !verifying) { Text("取消") }
            }
        }
    )
}
