/*
 * Draws a camera shooting screen in Compose: a viewfinder shaped to the current template frame,
 * and a side panel with per-slot thumbnails, error text, a shutter and a camera-source switch.
 * ShootingScreen turns the current frame's fractional rect into an aspect ratio and passes the
 * preview and side-panel lambdas to AdaptiveTwoPane. Every value comes from the caller's
 * BoothPageState and bitmap map, and every tap goes back out through callbacks. The only state
 * held here is the flash flag. The shutter and source buttons are disabled while a countdown or
 * capture is running.
 */
@file:JvmName("ShootingScreenKt")

package privario

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.booth.CaptureState as BoothPageState
import app.booth.CameraSource as BoothSource
import app.booth.PaneOrientation
import app.camera4.FrameState
import app.ui.common.CameraFlashOverlay
import app.ui.transfer.CountdownOverlay
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import kotlin.math.roundToInt

/**
 * 拍摄页面：预览区按当前框的宽高比显示，侧栏含缩略图、提示与快门。
 */

val ThumbnailSize = 72.dp
val CaptureButtonSize = 96.dp

/**
 * A round shutter button of CaptureButtonSize with no content; the primary colour and CircleShape
 * make its look.
 */
@Composable
fun CaptureButton(enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.size(CaptureButtonSize),
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
    ) {}
}

/**
 * Dims the preview with 50% black and shows a spinner and a "hold still" message while a shot is
 * being taken.
 */
@Composable
fun CapturingOverlay() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                modifier = Modifier.size(64.dp),
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "拍摄中，请保持不动",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
fun FlashOnCapture(capturing: Boolean) {
    var flash by remember { mutableStateOf(false) }
    // The effect restarts whenever capturing changes and copies the new value into flash, so the
    // overlay follows capturing but updates one recomposition after it.
    LaunchedEffect(capturing) {
        flash = capturing
    }
    CameraFlashOverlay(null, null, flash)
}

/**
 * Thumbnails are labelled 1-based: index 0 reads "第 1 张" in the image description, or "1" when no
 * picture is shown.
 */
@Composable
fun FrameThumbnail(index: Int, bmp: Bitmap?, selected: Boolean, onClick: () -> Unit) {
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else Color.Gray
    Box(
        modifier = Modifier
            .size(ThumbnailSize)
            .border((if (selected) 3 else 1).dp, borderColor, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Android throws when a recycled Bitmap is drawn, so a recycled or missing bitmap falls
        // back to the number placeholder.
        if (bmp != null && !bmp.isRecycled) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "第 ${index + 1} 张",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = (index + 1).toString(),
                color = Color.Gray,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Thumbnails are keyed by each frame's own index. An index with no entry in captured gets null and
 * shows its number, and the thumbnail matching currentIndex is highlighted.
 */
@Composable
fun FrameThumbnails(
    state: BoothPageState,
    captured: Map<Int, Bitmap?>,
    orientation: PaneOrientation,
    onRetake: (Int) -> Unit,
) {
    val template = state.template
    val thumbnail = @Composable { index: Int ->
        FrameThumbnail(index, captured[index], index == state.currentIndex) { onRetake(index) }
    }
    // The grid is chosen by slotCount, not by the frame list size. For example, five frames on an
    // EXPANDED pane give rows of 3 and 2.
    if (orientation == PaneOrientation.EXPANDED && state.slotCount > 3) {
        // 大屏且张数较多时每行三张
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            template.frames.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { frame -> thumbnail(frame.index) }
                }
            }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            template.frames.forEach { frame -> thumbnail(frame.index) }
        }
    }
}

@Composable
fun ShootingScreen(
    state: BoothPageState,
    surface: FrameState,
    captured: Map<Int, Bitmap?>,
    availableSources: List<BoothSource>,
    orientation: PaneOrientation,
    onCapture: () -> Unit,
    onRetake: (Int) -> Unit,
    onSwitchSource: (BoothSource) -> Unit,
    onBack: () -> Unit,
) {
    val template = state.template
    // Requires currentIndex to be a valid position in template.frames, otherwise this lookup
    // throws.
    val rect = template.frames[state.currentIndex].rect
    // 当前框在模板中的像素范围，用于得出取景宽高比
    val left = (rect.left * template.backgroundWidth).roundToInt()
    // Rect values are fractions of the template. For example, left 0.1, width 0.4 and
    // backgroundWidth 1200 give 120..600 (480 px), and top 0.2, height 0.3 and backgroundHeight
    // 1800 give 360..900 (540 px), so the ratio is 480/540 ≈ 0.89.
    val top = (rect.top * template.backgroundHeight).roundToInt()
    val right = ((rect.left + rect.width) * template.backgroundWidth).roundToInt()
    val bottom = ((rect.top + rect.height) * template.backgroundHeight).roundToInt()
    // A zero or negative pixel height would make the division meaningless, so the ratio falls back
    // to 1.0 (square).
    val aspectRatio = if (bottom - top <= 0) 1.0f else (right - left).toFloat() / (bottom - top)

    // The third argument is 0.7 on an EXPANDED pane and 0.62 otherwise. The first lambda is the
    // preview and the second is the side panel.
    AdaptiveTwoPane(
        orientation,
        Modifier,
        if (orientation == PaneOrientation.EXPANDED) 0.7f else 0.62f,
        {
            ShootingPreview(surface, aspectRatio, state, onSwitchSource, onBack)
        },
        {
            ShootingSidePanel(state, captured, availableSources, orientation, onCapture, onRetake, onSwitchSource)
        },
    )
}

@Composable
fun ShootingSidePanel(
    state: BoothPageState,
    captured: Map<Int, Bitmap?>,
    availableSources: List<BoothSource>,
    orientation: PaneOrientation,
    onCapture: () -> Unit,
    onRetake: (Int) -> Unit,
    onSwitchSource: (BoothSource) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val capturing = state.capturing
        val countdown = state.countdown
        val shotNumber = state.currentIndex + 1
        // When selectedSlot is set, the header reads as a retake of that shot. Otherwise it shows
        // progress, e.g. currentIndex 1 of slotCount 4 gives "第 2 / 4 张".
        Text(
            text = if (state.selectedSlot != null) "重拍第 $shotNumber 张" else "第 $shotNumber / ${state.slotCount} 张",
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        FrameThumbnails(state, captured, orientation, onRetake)
        val error = state.error
        // The error text takes up space only while state.error is non-null.
        if (error != null) {
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
            )
        }
        // The shutter needs all three conditions: camera ready, no countdown, and no capture in
        // progress. This blocks double triggering while a shot is under way.
        CaptureButton(state.isCameraReady && countdown == null && !capturing, onCapture)
        // The switch is hidden when there is only one source. It does not depend on isCameraReady,
        // so the source can still be changed while the camera is not ready.
        if (availableSources.size > 1) {
            SourceSwitch(state.source, availableSources, countdown == null && !capturing, onSwitchSource)
        }
    }
}

@Composable
fun SourceSwitch(
    selected: BoothSource,
    sources: List<BoothSource>,
    enabled: Boolean,
    onSwitch: (BoothSource) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        sources.forEach { source ->
            if (source == selected) {
                // The current source is shown as a filled, disabled button with a no-op click, so
                // choosing it again does nothing.
                Button(onClick = {}, enabled = false) {
                    Text(source.label)
                }
            } else {
                // Every other source is outlined, and the caller's enabled flag decides whether it
                // can be tapped.
                OutlinedButton(onClick = { onSwitch(source) }, enabled = enabled) {
                    Text(source.label)
                }
            }
        }
    }
}

/** The viewfinder with the countdown, capture and flash overlays and a back button. */
@Composable
fun BoxScope.ShootingPreview(
    surface: FrameState,
    aspectRatio: Float,
    state: BoothPageState,
    onSwitchSource: (BoothSource) -> Unit,
    onBack: () -> Unit,
) {
    // Box draws later children on top, so the countdown, capture overlay and flash sit over the
    // preview, and the back button, added last, stays above them all.
    CaptureSourcePreview(surface, aspectRatio)
    state.countdown?.let { CountdownOverlay(it) }
    if (state.capturing) CapturingOverlay()
    FlashOnCapture(state.capturing)
    // Modifier.align comes from the BoxScope receiver and pins the button to the top-start corner
    // of the preview.
    IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(12.dp)) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
    }
}
