/*
 * Draws a fixed status row: a bold green dot followed by bold brown text saying the FTP service is
 * running. It takes no parameters and reads no state, so it looks the same wherever it is shown.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun FtpStatusLabel() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "● ",
            color = androidx.compose.ui.graphics.Color(0xFF4CAF50),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "FTP服务运行中",
            color = androidx.compose.ui.graphics.Color(0xFF8B4513),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
