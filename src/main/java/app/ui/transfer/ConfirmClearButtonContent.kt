/*
 * Supplies a RowScope content lambda, the form a Material3 Button content slot takes, that draws a
 * single bold 14sp label.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val ConfirmClearButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "确定清除",
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
