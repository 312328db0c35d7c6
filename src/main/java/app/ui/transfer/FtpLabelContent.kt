/*
 * Draws a centered bold white "FTP" text as a label icon. It fills the box the caller gives it, so
 * the caller sets the icon's size and background.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * FTP 标签图标
 */
@Composable
internal fun FtpLabelContent() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("FTP", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}
