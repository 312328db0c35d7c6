/*
 * Renders a stateless panel showing the progress of a photo import from a named device, built
 * entirely from one ImportState snapshot plus a cancel callback. A header row shows the device and
 * a status line, with a cancel button on the right. Below it sit a progress bar and a footer row
 * with counts and a percentage. The status text, the bar and the percentage each choose among the
 * same three cases, in the same order: preparing, negative totalPhotos (total not yet known), or a
 * known total. These three choices must stay in step when any case is changed.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.MtpImportProgressContent(
    progress: app.mtp.importer.ImportState,
    onCancel: () -> Unit,
) {
    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left over by the cancel button, so long
            // device names never push the button out of the row.
            Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                Text(
                    text = "从 ${progress.deviceName} 导入",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(4.dp))
                val statusText = buildString {
                    // isPreparing is tested first, so a preparing state whose totalPhotos is also
                    // negative still reads as preparing.
                    when {
                        progress.isPreparing -> append("正在准备导入...")
                        // With no known total, only the imported count can be shown. Otherwise
                        // processed items are imported plus skipped plus failed over the total;
                        // for example 5 imported, 2 skipped and 1 failed of 20 gives 8/20.
                        progress.totalPhotos < 0 -> append("正在扫描导入... 已导入 ${progress.importedCount} 张")
                        else -> append("正在导入... ${progress.importedCount + progress.skippedCount + progress.failedCount}/${progress.totalPhotos}")
                    }
                    // The skipped suffix is added after whichever branch ran, including while
                    // preparing, whenever skippedCount is positive.
                    if (progress.skippedCount > 0) {
                        append(" (跳过 ${progress.skippedCount})")
                    }
                }
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                )
            }
            // Cancelling calls onCancel directly with no confirmation step; the red content and
            // border colour mark it as a stopping action.
            androidx.compose.material3.OutlinedButton(
                onClick = onCancel,
                colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                    contentColor = Color(0xFFFF6B6B),
                ),
                border = androidx.compose.material3.ButtonDefaults.outlinedButtonBorder.copy(
                    brush = androidx.compose.ui.graphics.SolidColor(Color(0xFFFF6B6B)),
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                Text("取消", fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // 进度条
        if (progress.isPreparing || progress.totalPhotos < 0) {
            // The indeterminate form animates without a value, used while the total is still
            // unknown.
            androidx.compose.material3.LinearProgressIndicator(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = Color(0xFF4CAF50),
                trackColor = Color.White.copy(alpha = 0.2f),
            )
        } else {
            // The progress lambda reads progress.progress, which the percentage below treats as a
            // 0 to 1 fraction.
            androidx.compose.material3.LinearProgressIndicator(
                progress = { progress.progress },
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = Color(0xFF4CAF50),
                trackColor = Color.White.copy(alpha = 0.2f),
            )
        }
        Spacer(Modifier.height(8.dp))
        // 底部信息
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // Imported count is always shown; skipped and failed appear only when positive, so
            // SpaceBetween spreads two to four texts across the row.
            Text(
                text = "已导入: ${progress.importedCount}",
                color = Color(0xFF4CAF50),
                fontSize = 11.sp,
            )
            if (progress.skippedCount > 0) {
                Text(
                    text = "跳过: ${progress.skippedCount}",
                    color = Color(0xFFFFB74D),
                    fontSize = 11.sp,
                )
            }
            if (progress.failedCount > 0) {
                Text(
                    text = "失败: ${progress.failedCount}",
                    color = Color(0xFFFF6B6B),
                    fontSize = 11.sp,
                )
            }
            // toInt truncates rather than rounds, so a progress of 0.678 shows as 67% and the
            // value reaches 100% only at exactly 1.0.
            val percentage = when {
                progress.isPreparing -> "准备中..."
                progress.totalPhotos < 0 -> "扫描中..."
                else -> "${(progress.progress * 100).toInt()}%"
            }
            Text(
                text = percentage,
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
            )
        }
    }
}
