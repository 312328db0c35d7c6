/*
 * Draws the bold grey "不加载" button label as a RowScope extension, so a button's row content can
 * call UnloadButtonLabel().
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object UnloadButtonLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = "不加载",
            color = Color(0xFF666666),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
