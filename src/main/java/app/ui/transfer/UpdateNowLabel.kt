/*
 * Supplies the bold 13 sp text for an update-now button, invoked through the object's invoke
 * operator with a RowScope argument.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * "Update Now" button label.
 */
object UpdateNowLabel {
    @Composable
    operator fun invoke(content: RowScope) {
        Text(
            text = "立即更新",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
