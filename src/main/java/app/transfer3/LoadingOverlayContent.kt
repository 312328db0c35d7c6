/*
 * Renders a centered loading overlay body: a message line and, only when a progress pair is given,
 * a bar plus a count line. The pair is used as (done, total), and a null pair hides both the bar
 * and the count.
 */
package app.transfer3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class LoadingOverlayContent(
    private val text: String,
    private val progress: Pair<Int, Int>?
) : @Composable () -> Unit {


    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Companion.CenterHorizontally
        ) {
            // An empty text falls back to the fixed placeholder string, so the overlay never shows
            // an empty message line.
            val loadingText = if (text.isNotEmpty()) text else "加载中..."
            Text(
                text = loadingText,
                color = Color(0xFF3E2723),
                textAlign = TextAlign.Companion.Center,
                style = MaterialTheme.typography.bodyLarge
            )
            progress?.let { p ->
                LinearProgressIndicator(
                    progress = {
                        if (p.second > 0) {
                            // Fraction done, e.g. (3, 4) gives 0.75.
                            p.first.toFloat() / p.second.toFloat()
                        } else {
                            // A zero or negative total would divide by zero or give a negative
                            // fraction, so the bar shows empty instead.
                            0f
                        }
                    },
                    modifier = Modifier.Companion.fillMaxWidth().height(6.dp),
                    color = Color(0xFFFF8800),
                    trackColor = Color(0xFFFFE0B2)
                )
                // Shows the raw pair, e.g. "3 / 4", even when the bar falls back to empty because
                // of a zero total.
                Text(
                    text = "${p.first} / ${p.second}",
                    color = Color(0xFF6D4C41),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
