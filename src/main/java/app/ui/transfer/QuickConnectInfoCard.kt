/*
 * Shows the saved details of a cached server connection as a padded column of label and value
 * rows: an optional Wi-Fi name, the server IP and the success count, mostly in small brown text.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.cache.ServerConnectionCache

@Composable
internal fun QuickConnectInfoCard(info: ServerConnectionCache) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Wi-Fi row is left out when the SSID is empty or only whitespace, and the card then
        // starts with the IP row. The IP row is drawn even when the address is blank.
        if (info.wifiSsid.isNotBlank()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Wi-Fi ", color = androidx.compose.ui.graphics.Color(0xFF8B4513), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // weight(1f) gives the value whatever row width is left after the label, so a long
                // SSID or address wraps inside the card instead of pushing past its edge.
                Text(info.wifiSsid, modifier = Modifier.weight(1f), color = androidx.compose.ui.graphics.Color(0xFF8B4513), fontSize = 13.sp)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("IP: ", color = androidx.compose.ui.graphics.Color(0xFF8B4513), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(info.serverIp, modifier = Modifier.weight(1f), color = androidx.compose.ui.graphics.Color(0xFF8B4513), fontSize = 13.sp)
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("成功次数: ", color = androidx.compose.ui.graphics.Color(0xFF8B4513), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The count is the only bold orange value, which sets it apart from the brown labels.
            // It is rendered with toString.
            Text(info.successCount.toString(), color = androidx.compose.ui.graphics.Color(0xFFFF8800), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
