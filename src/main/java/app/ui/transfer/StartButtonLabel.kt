/*
 * Draws the fixed bold 14 sp label for a start button placed inside a row.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object StartButtonLabel {

    @Composable
    operator fun invoke(scope: RowScope) {
        Text("启动", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
