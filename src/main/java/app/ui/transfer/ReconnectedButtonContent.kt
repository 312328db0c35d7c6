/*
 * Compose content for a button that shows one fixed bold 14sp label, with no state or parameters.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ReconnectedButtonContent {
    @Composable
    fun RowScope.Content() {
        Text(text = "\u5df2\u91cd\u8fde", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
