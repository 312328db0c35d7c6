/*
 * Builds the result screen as a two-pane layout, with the photo preview in the main pane and
 * ResultContent in the side pane. It also renders the grid of per-photo retake buttons that
 * ResultContent places. ResultScreen only routes its arguments: the state holder and every
 * callback pass through unchanged to the side pane.
 */
package privario

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.pages.PrivaRioPrintPanelState as PrintPanelState
import app.booth.PaneOrientation
import app.booth.SourceReadyState as PrintStateHolder

@Composable
fun ResultScreen(
    state: PrintStateHolder,
    bitmap: Bitmap?,
    panel: PrintPanelState,
    orientation: PaneOrientation,
    onCopiesChange: (Int) -> Unit,
    onPrint: () -> Unit,
    onRetake: (Int) -> Unit,
    onRetakeAll: () -> Unit,
    onStartAgain: () -> Unit,
) {
    // The main pane gets 0.6 of the space in EXPANDED orientation and half otherwise; the preview
    // is built from a bitmap that may be null.
    AdaptiveTwoPane(
        orientation = orientation,
        ratio = if (orientation == PaneOrientation.EXPANDED) 0.6f else 0.5f,
        main = resultPreviewContent(bitmap),
        side = {
            ResultContent(panel, onCopiesChange, onPrint, state, onRetake, onRetakeAll, onStartAgain)
        },
    )
}

@Composable
internal fun RetakeButtons(collageCount: Int, onRetake: (Int) -> Unit) {
    // With one photo or none there is nothing to retake singly, so neither the label nor any
    // button is drawn.
    if (collageCount <= 1) return
    Text(
        "单张重拍",
        fontSize = 14.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Indices are split into rows of three: five photos give rows [0,1,2] and [3,4], and
    // weight(1f) makes the two buttons in the last row wider than the three above.
    val per = 3
    (0 until collageCount).chunked(per).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // remember, keyed on i and onRetake, keeps the same click lambda across recompositions
            // until either changes; it passes the zero-based index to onRetake.
            row.forEach { i ->
                val cb = remember(i, onRetake) { { onRetake(i) } }
                OutlinedButton(
                    onClick = cb,
                    modifier = Modifier.weight(1f).height(48.dp),
                ) { RetakeLabel(i) }
            }
        }
    }
}
