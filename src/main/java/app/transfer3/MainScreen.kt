package app.transfer3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The main screen. isLoading is the cloud binding state and message the bound account name; title
 * is a status line shown above the buttons when present; showTestButton marks a found update.
 */
@Composable
fun MainScreen(
    title: String?,
    isLoading: Boolean,
    message: String? = null,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onSettingsClick: () -> Unit,
    modifier: Modifier = Modifier,
    onCheckUpdateClick: () -> Unit,
    onTestButtonClick: () -> Unit,
    onScanClick: () -> Unit,
    onAboutClick: () -> Unit,
    showTestButton: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        title?.let { Text(it, fontSize = 14.sp) }
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text("传输到电脑", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        Button(onClick = onLongClick, modifier = Modifier.fillMaxWidth()) {
            ConnectionStatusButton(isLoading, message)
        }
        Button(onClick = onSettingsClick, modifier = Modifier.fillMaxWidth()) {
            Text("大头贴模式", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCheckUpdateClick) { SettingsButtonContent() }
            OutlinedButton(onClick = onScanClick) { OutlinedButtonLabel(showTestButton) }
            OutlinedButton(onClick = onAboutClick) { OfficialWebsiteLabel() }
        }
        TextButton(onClick = onTestButtonClick) { Text("上传日志") }
    }
}
