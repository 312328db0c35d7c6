package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 导入方式对话框：从存储卡直接导入、从存储卡选择导入、从手机导入。每个按钮先关闭对话框再执行。 */
@Composable
fun ImportModeDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onImportFromPhone: () -> Unit,
    onDirectImport: () -> Unit,
    onPreviewImport: () -> Unit,
) {
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = ComposeButtonLabelLambda.importModeCancel) },
        title = { ImportModeTitle.instance.invoke(currentComposer, 6) },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(
                    onClick = { onDismiss(); onDirectImport() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF8800)),
                    content = ImportModeButtonContent,
                )
                OutlinedButton(onClick = { onDismiss(); onPreviewImport() }, modifier = Modifier.fillMaxWidth()) {
                    ImportModeButtonContent2(this)
                }
                Button(onClick = { onDismiss(); onImportFromPhone() }, modifier = Modifier.fillMaxWidth()) {
                    ImportFromPhoneLabel()
                }
            }
        },
        containerColor = Color(0xFFFFF5E6),
        tonalElevation = 8.dp,
    )
}

/** 从手机导入照片：从相册选择或拍照。 */
@Composable
fun PhonePhotoSourceDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onPickFromAlbum: () -> Unit,
    onTakePhoto: () -> Unit,
) {
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = ComposeButtonLabelLambda.importModeSecondaryCancel) },
        title = { ImportModeDialogTitle.INSTANCE.invoke(currentComposer, 6) },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { onDismiss(); onPickFromAlbum() }, modifier = Modifier.fillMaxWidth(), content = AlbumButtonLabel)
                Button(onClick = { onDismiss(); onTakePhoto() }, modifier = Modifier.fillMaxWidth(), content = CameraButtonLabel)
            }
        },
        containerColor = Color(0xFFFFF5E6),
        tonalElevation = 8.dp,
    )
}
