package panels

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.transfer.InfoRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 设备信息对话框：传输目的地、账号与版本、电脑连接与最近上传时间、手机硬件信息。 */
@Composable
fun DeviceInfoDialog(
    visible: Boolean,
    destination: String,
    userId: String,
    appVersion: String,
    lastUploadTime: Long?,
    pcConnected: Boolean,
    brand: String,
    model: String,
    memory: String,
    storage: String,
    availableStorage: String,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("设备信息", color = Color(0xFF8B4513), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                InfoRow("传输目的地", destination)
                InfoRow("用户ID", userId.ifEmpty { "--" })
                InfoRow("版本", appVersion.ifEmpty { "--" })
                InfoRow("电脑连接", if (pcConnected) "已连接" else "断开", if (pcConnected) Color(0xFF4CAF50) else Color.Red)
                InfoRow("最近上传", lastUploadTime?.let { SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(it)) } ?: "--")
                InfoRow("品牌", brand)
                InfoRow("型号", model)
                InfoRow("内存大小", memory)
                InfoRow("存储容量", storage)
                InfoRow("可用存储", availableStorage)
            }
        },
        containerColor = Color(0xFFFFF5E6),
        tonalElevation = 8.dp,
    )
}
