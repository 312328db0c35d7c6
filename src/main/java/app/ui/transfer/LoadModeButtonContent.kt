/*
 * Compose content for a load-mode button: a bold label stacked above a smaller caption in
 * 80%-opaque white that embeds loadMode, both centred horizontally.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class LoadModeButtonContent(
    private val loadMode: Int
) {
    @Composable
    fun RowScope.Content() {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "\u5feb\u901f\u52a0\u8f7d", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // loadMode is interpolated as-is, so a value of 30 shows up as the number 30 inside
            // the caption text.
            Text(
                text = "\u6700\u65b0$loadMode\u5f20\u7167\u7247",
                fontSize = 11.sp,
                color = Color.White.copy(alpha = 0.8f)
            )
        }
    }
}
