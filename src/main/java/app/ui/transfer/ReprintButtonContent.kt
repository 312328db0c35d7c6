/*
 * Compose content for a reprint button that swaps its label for a spinner while a submission is in
 * flight.
 */
package app.ui.transfer

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ReprintButtonContent(
    private val isSubmitting: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // Reading isSubmitting.value during composition subscribes to it, so flipping the state
        // recomposes the button between the two branches.
        if (isSubmitting.value) {
            // The 20dp white spinner sits in the row in place of the label.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(text = "\u8865\u6253", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
