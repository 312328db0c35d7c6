/*
 * Draws the settings button label as medium-weight 16sp text; being a RowScope extension, it is
 * called only inside row content.
 */
package app.transfer3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SettingsButtonContent() {
    Text(
        text = "设置",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    )
}
