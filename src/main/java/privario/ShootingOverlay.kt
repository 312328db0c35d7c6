/*
 * Draws the capture screen inside a Box: the camera preview, a bottom capture button, a countdown,
 * a capturing overlay with a flash, and a close button. All of it is driven by the passed frame
 * state and UI state. Clicks are only reported back through onCapture and onClose.
 */
package privario

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ui.transfer.CountdownOverlay
import app.camera4.FrameState
import app.booth.CaptureState as ShootingUiState
import app.camera4.Ready

@Composable
fun BoxScope.ShootingOverlay(
    captureState: FrameState,
    zoom: Float,
    uiState: ShootingUiState,
    onCapture: (ShootingUiState) -> Unit,
    onClose: () -> Unit,
) {
    val capturing = uiState.capturing
    CaptureSourcePreview(captureState, zoom)
    // The capture button appears only when the source is Ready and no capture is running, so a
    // second shot can't be started mid-capture.
    if (captureState is Ready && !capturing) {
        // Keying remember on uiState means the click hands onCapture the state from the latest
        // recomposition.
        val onCaptureClick = remember(onCapture, uiState) { { onCapture(uiState) } }
        Button(
            onClick = onCaptureClick,
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
        ) { Text("拍摄") }
    }

    // A null countdown draws no overlay.
    uiState.countdown?.let { seconds -> CountdownOverlay(seconds) }
    if (capturing) CapturingOverlay()
    FlashOnCapture(capturing = capturing)

    // Declared last, so the close button draws above the preview and every overlay.
    IconButton(
        onClick = onClose,
        modifier = Modifier.align(Alignment.TopStart).padding(12.dp)
            .background(Color.Black.copy(alpha = 0.5f), CircleShape),
    ) { Text("关闭") }
}
