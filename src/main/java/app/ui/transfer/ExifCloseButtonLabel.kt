/*
 * Draws a bold 14sp text label inside a Row, sized to serve as the content of a close button.
 */
package app.ui.transfer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun androidx.compose.foundation.layout.RowScope.ExifCloseButtonLabel() {
    Text(
        text = "关闭",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
