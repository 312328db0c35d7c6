/*
 * Renders the bold 13sp "关闭" label for a close button; as a RowScope extension it can only be
 * called inside a Row, such as a button's content slot.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 关闭按钮标签
 */
@Composable
fun RowScope.CloseButtonLabel() {

    // Color.Unspecified lets the text take the surrounding content color, so the label follows
    // whichever button hosts it.
    Text(
        text = "关闭",
        color = Color.Unspecified,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}
