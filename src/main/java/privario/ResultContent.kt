/*
 * Lays out the side column of the result screen: a bold heading, the print panel, per-photo retake
 * buttons, and full-width buttons to retake everything or start over. It holds no state of its
 * own. Every action goes back to the caller through the passed callbacks. The copies count and
 * print action go straight into PrivaRioPrintPanel.
 */
package privario

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.transfer.PrivaRioPrintPanel
import app.pages.PrivaRioPrintPanelState as PrintPanelState
import app.booth.SourceReadyState as PrintStateHolder

/**
 * Result pane of the result screen. The per-slot retake row is sized from
 * state.template.frames.size, so state must hold the template whose photos are being printed.
 */
@Composable
internal fun ColumnScope.ResultContent(
    panel: PrintPanelState,
    onCopiesChange: (Int) -> Unit,
    onPrint: () -> Unit,
    state: PrintStateHolder,
    onRetake: (Int) -> Unit,
    onRetakeAll: () -> Unit,
    onStartAgain: () -> Unit,
) {
    // spacedBy(12.dp) puts a gap between every child, the Spacer included, so the panel and the
    // retake section end up 28.dp apart (12 + 4 + 12).
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("拍摄完成", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        PrivaRioPrintPanel(panel, onCopiesChange, onPrint)
        Spacer(Modifier.height(4.dp))
        // RetakeButtons emits its label and rows straight into this Column, so they get the same
        // 12.dp spacing; for one frame or fewer it emits nothing.
        RetakeButtons(state.template.frames.size, onRetake)
        // Both whole-session buttons share the 56.dp height and 12.dp corner radius so the pair
        // lines up.
        OutlinedButton(
            onClick = onRetakeAll,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
        ) { Text("全部重拍") }
        OutlinedButton(
            onClick = onStartAgain,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
        ) { Text("再来一次") }
    }
}
