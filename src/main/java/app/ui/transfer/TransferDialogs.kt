/*
 * Compose dialogs for a camera transfer screen, each drawn as a Material3 AlertDialog only while
 * its visible flag is true; the caller owns that flag and flips it through onDismiss. Body content
 * is handed to separate content composables, with InfoRow as a shared label/value row. Most
 * confirm buttons call onDismiss before their action, so the dialog is already hidden when the
 * action runs. FtpStartDialog and StorageSelectDialog keep their own remembered state; the rest
 * are driven entirely by their parameters.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.StorageInfo

/** 加载模式选择对话框 */
@Composable
fun LoadModeDialog(
    visible: Boolean,
    storageDescription: String,
    photoCount: Int,
    onDismiss: () -> Unit,
    onQuickLoad: () -> Unit,
    onFullLoad: () -> Unit,
    onClose: (() -> Unit)?,
    onQuickLoadCountChanged: (Int) -> Unit,
) {
    // Both button slots are empty lambdas, so this dialog has no standard buttons. Quick load,
    // full load and close come only from LoadModeContent's callbacks, and a null onClose falls
    // back to onDismiss.
    if (visible) {
        val onConfirmSlot: @Composable () -> Unit = {}
        val onDismissSlot: @Composable () -> Unit = {}
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = onConfirmSlot,
            dismissButton = onDismissSlot,
            title = { Text("选择加载模式", color = Color(0xFF8B4513), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = {
                LoadModeContent(
                    storagePath = storageDescription,
                    onLoadClick = onQuickLoad,
                    onResetClick = onFullLoad,
                    onCloseClick = onClose ?: onDismiss,
                    photoCount = photoCount,
                    onCountChange = onQuickLoadCountChanged,
                )
            },
            containerColor = Color(0xFFFFF5E6),
            tonalElevation = 8.dp,
        )
    }
}

/** 启动FTP 对话框（服务/SAF） */
@Composable
fun FtpStartDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (useSaf: Boolean) -> Unit,
) {
    // This is remembered before the visible check, so the SAF choice survives hiding and reshowing
    // as long as this composable stays in composition. It starts as true.
    val useSaf = remember { mutableStateOf(true) }

    if (visible) {
        // Confirm calls onDismiss and then onConfirm with the current useSaf value.
        // FtpStartDialogContent receives the state object itself, so whatever it writes there is
        // what gets passed on.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = {
                    onDismiss()
                    onConfirm(useSaf.value)
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
            title = { Text("启动FTP服务", color = Color(0xFF8B4513), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = { FtpStartDialogContent(useSaf) },
            containerColor = Color(0xFFFFF5E6),
            tonalElevation = 8.dp,
        )
    }
}

/** FTP状态对话框 */
@Composable
fun FtpStatusDialog(
    visible: Boolean,
    ip: String,
    port: Int,
    username: String,
    password: String,
    onDismiss: () -> Unit,
    onStop: () -> Unit,
) {
    if (visible) {
        // Stop hides the dialog first and then calls onStop. Cancel and an outside tap only
        // dismiss, which leaves the server running.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = {
                    onDismiss()
                    onStop()
                }) { Text("停止") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
            title = { FtpStatusLabel() },
            text = { FtpStatusContent(ip, port, username, password) },
            containerColor = Color(0xFFFFF5E6),
            tonalElevation = 8.dp,
        )
    }
}

/** 键值行 */
@Composable
@JvmName("InfoRow")
internal fun InfoRow(label: String, value: String, valueColor: Color = Color(0xFF8B4513)) {
    // The row is split by weight, 0.4 for the label and 0.6 for the value. On a 300dp row that is
    // 120dp and 180dp. Top alignment keeps a wrapped value level with the first line of its label.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = androidx.compose.ui.Alignment.Top
    ) {
        // A ": " suffix is appended to the label, which is drawn at 70% alpha of the brown. The
        // value's colour can be overridden through valueColor.
        androidx.compose.material3.Text(
            text = "$label: ",
            color = Color(0xFF8B4513).copy(alpha = 0.7f),
            fontSize = 13.sp,
            modifier = Modifier.weight(0.4f)
        )
        androidx.compose.material3.Text(
            text = value,
            color = valueColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(0.6f)
        )
    }
}

/** 网络连接详情对话框 */
@Composable
fun NetworkDetailDialog(
    visible: Boolean,
    pcIp: String?,
    phoneIp: String?,
    wifiName: String?,
    latencyMs: Long?,
    connected: Boolean,
    pcBrand: String?,
    pcModel: String?,
    pcMemory: String?,
    pcCpu: String?,
    pcSystem: String?,
    onDismiss: () -> Unit
) {
    // The title follows the connected flag. A missing field shows as "--", like a missing
    // latency.
    if (visible) {
        // The dismiss slot is empty, so "关闭" is the only button and it just calls onDismiss.
        val onDismissSlot3: @Composable () -> Unit = {}
        // Each nullable string is replaced with "--" before it reaches NetworkDetailContent.
        // latencyMs is passed through unchanged, null included.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
            dismissButton = onDismissSlot3,
            title = { ConnectionTitle(connected) },
            text = {
                NetworkDetailContent(
                    connected,
                    wifiName ?: "--",
                    phoneIp ?: "--",
                    pcIp ?: "--",
                    latencyMs,
                    pcBrand ?: "--",
                    pcModel ?: "--",
                    pcMemory ?: "--",
                    pcCpu ?: "--",
                    pcSystem ?: "--",
                )
            },
            containerColor = Color(0xFFFFF5E6),
            tonalElevation = 8.dp
        )
    }
}

/** 存储设备选择对话框（多选） */
@Composable
internal fun StorageSelectDialog(
    visible: Boolean,
    storageList: List<StorageInfo>,
    onDismiss: () -> Unit,
    onConfirm: (Set<Int>) -> Unit,
) {
    // Returning before remember means the checked set leaves composition whenever the dialog is
    // hidden. Each new showing therefore starts with nothing selected.
    if (!visible) return
    // This holds the selected storage ids. StorageSelectContent receives the MutableState itself,
    // so changes it makes there are what confirm reads.
    val checked = remember { mutableStateOf(setOf<Int>()) }
    // 点击外部不关闭对话框
    val onDismissSlot = remember { {} }
    // Confirm passes the current set, which may be empty, and does not call onDismiss, so the
    // caller must hide the dialog itself. No containerColor or tonalElevation is set here, so the
    // Material defaults apply.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismissSlot,
        confirmButton = { TextButton(onClick = { onConfirm(checked.value) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择存储卡", color = Color(0xFF8B4513), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            StorageSelectContent(devices = storageList, selectedIds = checked)
        },
    )
}

/** 清除缓存确认对话框（显示缓存文件列表） */
@Composable
fun ClearCacheConfirmDialog(
    visible: Boolean,
    cacheFileList: List<String>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // When hidden, this returns before anything is composed. The dialog still shows with an empty
    // cacheFileList, and the list is rendered by ClearCacheConfirmContent.
    if (!visible) return
    // Confirm hides the dialog before onConfirm starts clearing. Cancel and an outside tap only
    // call onDismiss.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("确认清除缓存", color = Color(0xFF8B4513), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            ClearCacheConfirmContent(cacheFileList)
        },
        containerColor = Color(0xFFFFF5E6),
        tonalElevation = 8.dp,
    )
}

/** 退出确认对话框 */
@Composable
fun ExitConfirmDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    if (visible) {
        // "确定" dismisses and then calls onConfirm to leave the screen. The body text is fixed.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = {
                    onDismiss()
                    onConfirm()
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
            title = { Text("确认退出", color = Color(0xFF8B4513), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = { Text("确定要退出相机传输界面吗？", color = Color(0xFF8B4513), fontSize = 14.sp) },
            containerColor = Color(0xFFFFF5E6),
            tonalElevation = 8.dp
        )
    }
}

/** USB恢复失败对话框 */
@Composable
fun UsbRecoveryFailedDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onReconnect: () -> Unit
) {
    if (visible) {
        // "重新连接" hides the dialog and then calls onReconnect. The title uses red instead of the
        // usual brown, and the body comes from the shared UsbErrorContentLambda value.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = {
                    onDismiss()
                    onReconnect()
                }) { Text("重新连接") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
            title = { Text("相机连接异常", color = Color(0xFFD32F2F), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = UsbErrorContentLambda,
            containerColor = Color(0xFFFFF5E6),
            tonalElevation = 8.dp
        )
    }
}
