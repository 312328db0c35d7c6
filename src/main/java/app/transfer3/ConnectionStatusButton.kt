/*
 * Draws a centered row with an icon and two text lines, where the icon, the heading and the
 * subtitle all switch on cloudMode, and the subtitle may show the bound account name.
 */
package app.transfer3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ConnectionStatusButton(cloudMode: Boolean, accountName: String?) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(text = if (cloudMode) "☁️" else "📱", fontSize = 32.sp)
        Spacer(modifier = Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = if (cloudMode) "传输到云端" else "绑定云端账号", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The elvis belongs to the else branch, so it only applies when cloudMode is true: a
            // null accountName gives the bare bound label, and a non-null one is wrapped in
            // parentheses. With one line and Ellipsis, long names are cut off.
            Text(text = if (!cloudMode) "(暂未开放)" else accountName?.let { "(已绑定：$it)" } ?: "(已绑定)", fontSize = 14.sp, fontWeight = FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
