package common

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 存储权限对话框：从手机相册导入前请求读取照片的权限；授权与去设置都先关闭对话框。 */
@Composable
fun StoragePermissionDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onGrant: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); onGrant() }) { Text("授予权限") } },
        dismissButton = {
            Row {
                TextButton(onClick = { onDismiss(); onOpenSettings() }) { Text("去设置") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
        title = { Text("需要存储权限", color = Color(0xFF8B4513), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = { Text("导入手机照片需要读取照片的权限。请授予权限，或在系统设置中开启。", color = Color(0xFF8B4513), fontSize = 14.sp) },
        containerColor = Color(0xFFFFF5E6),
        tonalElevation = 8.dp,
    )
}
