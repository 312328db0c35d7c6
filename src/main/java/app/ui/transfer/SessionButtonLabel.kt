/*
 * Supplies the white, medium-weight text "使用上次连接" (use last connection) as a button label; because
 * it extends RowScope, it can only be called inside such a row.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * "使用上次连接"按钮的标签
 */
@Composable
fun RowScope.SessionButtonLabel() {
    Text(
        text = "使用上次连接",
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}
