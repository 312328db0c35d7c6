/*
 * Draws a single-line top bar with the camera identity on the left and a status summary on the
 * right, spread apart by SpaceBetween and centred vertically. Both texts are cut with an ellipsis
 * at one line, so the bar never grows taller than its parent allows.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.CameraInfo

@Composable
fun ColumnScope.TopInfoBarContent(
    connection: CameraInfo?,
    cameraStatus: String,
    photoTestUnavailable: Boolean,
    partialAlbumsUnread: Boolean,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .fillMaxSize(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null connection shows the fallback text; otherwise the vendor display name and the
        // model are joined by a space.
        Text(
            text = connection?.let { "${it.vendor.displayName} ${it.model}" } ?: "未连接相机",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Both warning suffixes can appear together, always in this fixed order after
        // cameraStatus, each separated by a middle dot.
        Text(
            text = buildString {
                append(cameraStatus)
                if (photoTestUnavailable) append(" · 照片检测不可用")
                if (partialAlbumsUnread) append(" · 部分相册未读取")
            },
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 9.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
