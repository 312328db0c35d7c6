package app.ui.transfer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.StorageInfo

/** 网络详情对话框标题：随连接状态变色 */
@Composable
internal fun ConnectionTitle(connected: Boolean) {
    Text(
        text = if (connected) "● 网络已连接" else "● 网络已断开",
        color = if (connected) Color(0xFF4CAF50) else Color.Red,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

/** 清除缓存确认内容：列出将被清除的缓存文件 */
@Composable
internal fun ClearCacheConfirmContent(cacheFileList: List<String>) {
    Column {
        Text("将清除以下 ${cacheFileList.size} 个缓存文件：", color = Color(0xFF8B4513), fontSize = 14.sp)
        Column(modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
            for (name in cacheFileList) {
                Text(name, modifier = Modifier.padding(top = 2.dp), color = Color(0xFF8B4513).copy(alpha = 0.8f), fontSize = 12.sp)
            }
        }
    }
}

/** 存储卡条目：勾选框、名称与容量 */
@Composable
internal fun StorageItemContent(device: StorageInfo, selectedIds: MutableState<Set<Int>>) {
    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = device.storageId in selectedIds.value, onCheckedChange = null)
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(device.getDisplayName(), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            val gb = 1024.0 * 1024 * 1024
            Text(String.format("可用 %.1f GB / 共 %.1f GB", device.freeSpaceBytes / gb, device.maxCapacity / gb), fontSize = 12.sp)
        }
    }
}
