/*
 * Draws a full-width clickable card that summarises an upload queue from a QueueStats value. A
 * bold title sits on the left and the per-state counts sit on the right, and the card colour is
 * picked from those counts.
 */
package com.example.paimalink.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera3.QueueStats

/**
 * 传输上传队列进度横幅组件。
 * 仅在队列有数据时显示，展示队列统计，点击时回调 onClick。
 */
@Composable
fun TransferUploadBanner(
    queueStats: QueueStats,
    onClick: () -> Unit,
    showPrintCount: Boolean,
) {
    // Returning early emits no card, so the parent leaves no space for it, and a negative total is
    // treated like an empty queue.
    if (queueStats.total <= 0) return

    // 容器颜色跟随队列状态动态变化
    val containerColor =
        when {
            // Uploading takes priority over failures, so uploading=1 with failed=2 gives orange.
            // The card is red only when nothing is uploading, and green otherwise, even if pending
            // items remain.
            queueStats.uploading > 0 -> Color(0xFFFFA940) // 上传中橙色
            queueStats.failed > 0 -> Color(0xFFFF6B6B) // 有失败红色
            else -> Color(0xFF4CAF50) // 全部成功绿色
        }
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = "上传队列", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The counts appear in the order pending, uploading, uploaded, failed, for example 待:3
            // | 中:1 | 成:5 | 败:0.
            val text =
                "待:${queueStats.pending} | 中:${queueStats.uploading} | " +
                    "成:${queueStats.uploaded} | 败:${queueStats.failed}"
            // When showPrintCount is true, the printed frame total is appended as a fifth field,
            // for example … | 败:0 | 印:12.
            Text(
                text =
                    if (showPrintCount) {
                        "$text | 印:${queueStats.uploadedPrintedFrameTotal}"
                    } else {
                        text
                    },
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }
}
