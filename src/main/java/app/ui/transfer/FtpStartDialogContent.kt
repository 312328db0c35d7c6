/*
 * Builds the body of the dialog shown before the FTP server starts. It shows an explanatory line,
 * a bold heading and a bulleted list of connection values, then an orange card. The caller's
 * ftpRunning state is passed through untouched to the card content, which is where that shared
 * flag is read or changed.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FtpStartDialogContent(ftpRunning: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "即将启动FTP服务器，用于接收相机通过网络传输的照片",
            color = Color(0xFF8B4513),
            fontSize = 14.sp
        )

        Spacer(Modifier.height(12.dp))

        Text(
            text = "服务参数：",
            color = Color(0xFF8B4513),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(4.dp))

        // These connection values are fixed text here and are not read from ftpRunning or any
        // other parameter.
        Text(
            text = "• 端口: 16888\n• 用户名: pmp\n• 密码: pmp",
            color = Color(0xFF8B4513).copy(alpha = 0.8f),
            fontSize = 12.sp
        )

        Spacer(Modifier.height(12.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFE0B2))
        ) {
            // FtpStartCardContent returns a function that is invoked at once with the Card's
            // ColumnScope as its argument, so the card's inner layout is defined by that function.
            FtpStartCardContent(checkedState = ftpRunning)(this)
        }
    }
}
