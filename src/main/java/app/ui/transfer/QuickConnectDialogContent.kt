/*
 * Builds the body of the quick-connect dialog: a flat, light-orange card holding
 * QuickConnectInfoCard for the given ServerConnectionCache, optionally followed by a verifying
 * indicator. The caller drives the indicator through the verifying flag, and this composable keeps
 * no state of its own. Children sit in a full-width column with 16dp vertical padding and 12dp
 * between them.
 */
package app.ui.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camera.cache.ServerConnectionCache

@Composable
fun QuickConnectDialogContent(
    verifying: Boolean,
    connectState: ServerConnectionCache
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The background modifier and the container use the same color, so the 12dp padding looks
        // like part of the card rather than a gap. Zero elevation keeps the card flat.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFE8CC), MaterialTheme.shapes.medium)
                .padding(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFFE8CC)),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // All server details come from connectState; the card adds only the frame around them.
            QuickConnectInfoCard(connectState)
        }
        // The spinner and its caption are in the composition only while verifying is true. When it
        // turns false they are removed, and the column shrinks back to just the card.
        if (verifying) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color(0xFFFF8800),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "正在验证服务器...",
                    color = Color(0xFF8B4513),
                    fontSize = 12.sp
                )
            }
        }
    }
}
