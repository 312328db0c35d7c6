/*
 * Renders one centered row of status text: a bold photo count, a dimmed separator, then either a
 * shortened album id or a connection indicator. All four inputs are read-only constructor values,
 * and the row is drawn by calling the instance through its invoke operator.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Status text content for the TopInfoBar card.
 */
class TopInfoBarStatus(
    val photoCount: Int,
    val albumId: String?,
    val connected: Boolean,
    val pingMillis: Long?
) {
    @Composable
    operator fun invoke(content: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Photo count
            Text(
                text = "${photoCount}张",
                fontSize = 12.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold
            )

            // Separator
            Text(
                text = " | ",
                fontSize = 12.sp,
                color = Color.White.copy(alpha = 0.7f)
            )

            // Status / album
            if (albumId != null) {
                // A non-null album id takes priority over the ping display, and take(8) keeps at
                // most its first eight characters, so a shorter id shows whole; red marks a lost
                // connection.
                Text(
                    text = "云相册:" + albumId.take(8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (connected) Color.White else Color.Red,
                    maxLines = 1
                )
            } else {
                // Disconnected wins over ping: the text is red when not connected, yellow only
                // when a ping is known and above 500 ms (exactly 500 stays white), and white
                // otherwise.
                val statusColor = if (!connected) Color.Red
                    else if (pingMillis != null && pingMillis > 500L) Color.Yellow
                    else Color.White
                // The text follows the same order: with pingMillis 120 it shows "120ms", and with
                // no ping it shows the connected label.
                Text(
                    text = if (!connected) "未连接" else if (pingMillis != null) "${pingMillis}ms" else "已连接",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = statusColor
                )
            }
        }
    }
}
