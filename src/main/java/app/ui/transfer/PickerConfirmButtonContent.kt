/*
 * Compose content for a picker's confirm button, showing one of two bold labels.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class PickerConfirmButtonContent(
    private val isReupload: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // True selects the first label and false the second.
        Text(if (isReupload) "\u786e\u8ba4\u5e76\u91cd\u4f20" else "\u786e\u5b9a", fontWeight = FontWeight.Bold)
    }
}
