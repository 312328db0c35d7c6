/*
 * A button label showing one of two fixed strings depending on updateAvailable, at 16 sp and
 * medium weight; the RowScope receiver limits it to row content.
 */
package app.transfer3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.OutlinedButtonLabel(updateAvailable: Boolean) {
    Text(
        if (updateAvailable) "发现新版本" else "检查更新",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
    )
}
