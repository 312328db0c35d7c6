package app.ui.transfer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.mtp.importer.ImportState

/** 导入进度浮窗：准备或导入期间显示，onCancel 为停止按钮。 */
@Composable
fun MTPImportProgressOverlay(progress: ImportState, onCancel: () -> Unit, modifier: Modifier) {
    AnimatedVisibility(visible = progress.isImporting || progress.isPreparing, modifier = modifier) {
        ImportProgressOverlayContent(progress, onCancel)
    }
}

/** 停止导入确认：确认停止，或继续导入。 */
@Composable
fun CancelImportDialog(importedCount: Int, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFFF6B6B)),
                content = ComposeButtonLabelLambda.mtpImportStopImport,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposeButtonLabelLambda.mtpImportContinueImport) },
        title = { ComposableLambdaBody.mtpStopImportLambda.invoke(currentComposer, 6) },
        text = { Text("已导入 $importedCount 张，停止后未导入的照片不会导入。", color = Color(0xFF8B4513), fontSize = 14.sp) },
        containerColor = Color(0xFFFFF5E6),
        tonalElevation = 8.dp,
    )
}
