/*
 * Shows FTP connection details as labelled rows in a full-width column, starting with a green
 * running status. A small gap follows, then a light-blue card holding transfer tips.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.fillMaxWidth
import app.ui.transfer.InfoRow

/**
 * FTP状态内容
 */
@Composable
fun FtpStatusContent(
    host: String,
    port: Int,
    username: String,
    password: String
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The status row always reads running in a fixed green. This composable does not check
        // whether the server is actually up.
        InfoRow("状态", "运行中", Color(0xFF4CAF50))
        InfoRow("IP地址", host)
        // The port arrives as an Int, so it is turned into text for InfoRow.
        InfoRow("端口", port.toString())
        InfoRow("用户名", username)
        InfoRow("密码", password)
        
        Spacer(Modifier.height(8.dp))
        
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFE3F2FD))
        ) {
            // Passes the card's own column scope so that the tip content is laid out inside the
            // card.
            TransferTipContent(this)
        }
    }
}
