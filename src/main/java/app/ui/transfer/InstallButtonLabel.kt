/*
 * Object whose invoke draws a fixed, bold 13sp label; being an object, it has one shared instance
 * and holds no state.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * "立即安装"按钮文案。
 */
object InstallButtonLabel {
    /**
     * The RowScope argument is never read.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "立即安装",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
