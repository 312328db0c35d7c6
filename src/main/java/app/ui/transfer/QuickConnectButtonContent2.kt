/*
 * Wraps an outlined button whose enabled state is the inverse of busy. Its content is delegated to
 * RescanButtonLambda, so clicks go straight to the supplied onClick only while the button is not
 * busy.
 */
package app.ui.transfer

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 快速连接对话框中的描边按钮：busy 时禁用，边框画刷换成 1.5dp 橙色
 */
class QuickConnectButtonContent2(val busy: Boolean, val onClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        val enabled = !busy
        // The default outlined border is computed for the current enabled flag, and then only its
        // brush is replaced with the orange stroke's brush. Width and shape still come from that
        // default border, and the orange colour applies even while the button is disabled.
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.padding(horizontal = 8.dp).height(40.dp),
            enabled = enabled,
            border = ButtonDefaults.outlinedButtonBorder(enabled)
                .copy(brush = BorderStroke(1.5.dp, Color(0xFFFF8800)).brush)
        ) {
            // RescanButtonLambda receives this RowScope, so its content lays out inside the
            // button's row.
            RescanButtonLambda(this)
        }
    }
}
