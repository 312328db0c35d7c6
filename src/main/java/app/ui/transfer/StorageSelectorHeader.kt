/*
 * Renders the title row of the storage-card selector. A label summarizing the selection sits on
 * the left, and either a small spinner or a dropdown arrow sits on the right. The label depends
 * only on how many keys are selected, and keys are matched against each storage's storageId
 * converted to a string.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.StorageInfo

/**
 * 存储卡选择器标题栏
 */
@Composable
fun ColumnScope.StorageSelectorHeader(
    selectedKeys: Set<String>,
    storages: List<StorageInfo>,
    showProgress: Boolean
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text is white once something is selected and brown while it shows the empty prompt.
        Text(
            text = when {
                selectedKeys.isEmpty() -> "请选择存储卡"
                // With one key, the first storage whose storageId.toString() is in the set
                // supplies the name. If no storage matches, the generic label is shown.
                selectedKeys.size == 1 -> {
                    storages.find { it.storageId.toString() in selectedKeys }?.getDisplayName() ?: "存储卡"
                }
                else -> "${selectedKeys.size} 个存储卡"
            },
            color = if (selectedKeys.isNotEmpty()) Color.White else Color(0xFF8B4513),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )
        // The spinner also needs a selection, so with nothing selected the arrow shows even while
        // showProgress is true.
        if (showProgress && selectedKeys.isNotEmpty()) {
            Box(modifier = Modifier.size(12.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = Color.White,
                    strokeWidth = 1.dp
                )
            }
        } else {
            Text("▼", color = Color.White, fontSize = 10.sp)
        }
    }
}
