/*
 * Draws a settings row with a two-line caption on the left and a switch on the right for
 * automatically skipping damaged photos. The switch both reads and writes the checkedState passed
 * in by the caller, so whoever owns that state sees each toggle, and the row recomposes whenever
 * the state changes.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FtpStartCardContent(
    private val checkedState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(contentColumnScope: ColumnScope) {
        // 说明文字
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the caption all the width the switch leaves over, which keeps the
            // switch pinned to the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "自动跳过损坏照片",
                    color = Color(0xFF8B4513),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "网络传输可能导致图片损坏",
                    color = Color(0xFF8B4513).copy(alpha = 0.7f),
                    fontSize = 10.sp
                )
            }
            // Reading checkedState.value here subscribes this composable to the state, so a write
            // from onCheckedChange or from the owner redraws the switch.
            Switch(
                checked = checkedState.value,
                onCheckedChange = { checkedState.value = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color(0xFF4CAF50),
                    checkedTrackColor = Color(0xFF4CAF50).copy(alpha = 0.5f)
                )
            )
        }
    }
}
