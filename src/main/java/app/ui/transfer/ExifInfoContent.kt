/*
 * Builds the body of an EXIF details dialog from a map of labelled values and returns it as a
 * composable lambda for the caller to host, so ExifInfoContent itself is not composable. A header
 * row, either a placeholder or a scrollable grouped list, and a bottom button are stacked in one
 * Column. Both the ✕ icon and the bottom button call the same onDismiss. With a non-empty map,
 * each key goes into exactly one of four groups, and each non-empty group is drawn as a heading
 * followed by one ExifInfoRow per entry.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * EXIF 信息详情对话框的内容，按相机信息、拍摄参数、图像信息、其他信息四组展示。
 */
fun ExifInfoContent(
    exifInfo: Map<String, String>,
    onDismiss: () -> Unit,
): @Composable () -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
    ) {
        // SpaceBetween pushes the title and the 20 dp close icon to opposite edges of the
        // full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "EXIF信息",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(20.dp),
                content = { Text("✕", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp) },
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // An empty map shows a centred placeholder instead of the list, so no group headings or
        // dividers are drawn.
        if (exifInfo.isEmpty()) {
            Text(
                text = "无EXIF信息",
                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            // Only this inner list scrolls; the header and the bottom button stay outside it.
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            ) {
                val cameraKeys = setOf(
                    "相机制造商",
                    "相机型号",
                    "软件",
                    "版权",
                    "作者",
                )
                val shootingKeys = setOf(
                    "光圈",
                    "快门速度",
                    "ISO",
                    "焦距",
                    "曝光补偿",
                    "测光模式",
                    "闪光灯",
                    "白平衡",
                )
                val imageKeys = setOf("图像尺寸")
                // 未归入以上三组的键
                val otherKeys = exifInfo.keys - cameraKeys - shootingKeys - imageKeys
                // Because otherKeys is the remainder of the three sets, every entry of exifInfo
                // lands in exactly one group. mapOf keeps insertion order, so groups appear as
                // camera, shooting, image, other, and filterKeys keeps exifInfo's own order inside
                // each group. Example: {光圈=f/2.8, 镜头=X} gives one row under 拍摄参数 and one under
                // 其他信息, and the two empty groups are skipped below.
                val categorizedData = mapOf(
                    "相机信息" to exifInfo.filterKeys { key -> cameraKeys.contains(key) },
                    "拍摄参数" to exifInfo.filterKeys { key -> shootingKeys.contains(key) },
                    "图像信息" to exifInfo.filterKeys { key -> imageKeys.contains(key) },
                    "其他信息" to exifInfo.filterKeys { key -> otherKeys.contains(key) },
                )
                for ((category, entries) in categorizedData) {
                    if (!entries.isEmpty()) {
                        Text(
                            text = category,
                            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
                            color = Color(4294936576),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        for ((key, value) in entries) {
                            ExifInfoRow(key, value)
                        }
                        // A divider follows every drawn group except the one whose name equals the
                        // map's last key, 其他信息, compared as strings.
                        if (category != categorizedData.keys.last()) {
                            Divider(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1F),
                            )
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The container uses the same colour value as the group headings, and ExifCloseButtonLabel
        // supplies the content.
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth().height(40.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(4294936576)),
            content = { ExifCloseButtonLabel() },
        )
    }
}
