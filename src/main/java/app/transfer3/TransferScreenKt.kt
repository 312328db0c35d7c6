package app.transfer3

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.camera.CameraInfo
import app.camera3.CloudAlbumVerifier
import app.camera3.ConnectionState
import app.camera3.UploadQueueManager
import app.model.gallery.ProgressState
import kotlin.math.min

// Transfer-screen helpers: small state accessors, layout constants, the cloud session effects
// and the loading overlay.
private fun isFlagSet(state: State<Boolean>): Boolean = state.value

private fun clearFlag(state: MutableState<Boolean>) {
    state.value = false
}

private fun isEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun getStatusMessage(state: State<String>): String = state.value

private fun getRange(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = state.value

private fun isRunning(state: State<Boolean>): Boolean = state.value

private fun isVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun getCurrentDialog(state: State<CameraInfo?>): CameraInfo? = state.value

private fun isToggled(state: State<Boolean>): Boolean = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun getUiState(state: MutableState<ProgressState>): ProgressState = state.value

private fun getPickerState(state: MutableState<ButtonLabel?>): ButtonLabel? = state.value

private fun setEnabled(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun isActive(state: State<Boolean>): Boolean = state.value

private fun isChecked(state: MutableState<Boolean>): Boolean = state.value

private fun setSelected(state: MutableState<Boolean>, selected: Boolean) {
    state.value = selected
}

private fun getTitleText(state: MutableState<String>): String = state.value

private fun clearSelected(state: MutableState<Boolean>) {
    state.value = false
}

private fun getItemList(state: MutableState<List<AlbumContentEntry>>): List<AlbumContentEntry> = state.value

private fun getEntries(state: State<List<AlbumContentEntry>?>): List<AlbumContentEntry>? = state.value

private fun isSelected(state: MutableState<Boolean>): Boolean = state.value

private fun getIdSet(state: MutableState<Set<String>>): Set<String> = state.value

private fun getKeySet(state: MutableState<Set<String>>): Set<String> = state.value

private fun getCount(state: MutableIntState): Int = state.intValue

private fun getIndex(state: MutableIntState): Int = state.intValue

private val HeaderHeight = 44.dp

private val IconSize = 32.dp

private val CellSizeDp = 70.dp

@Composable
private fun CloudSessionEffects(
    verifier: CloudAlbumVerifier,
    queueManager: UploadQueueManager
) {
    val context = LocalContext.current
    // Both values are read as Compose state, so each change recomposes this function and re-keys
    // the effects below.
    val busy by verifier.busyFlow.collectAsState()
    val authState by verifier.authFlow.collectAsState()
    // This effect runs again whenever the busy value or the manager changes, so the manager always
    // receives the latest busy value.
    LaunchedEffect(busy, queueManager) {
        queueManager.setPhoneBusy(busy)
    }
    // This is keyed on the auth state alone, so it runs once for each change of state, not on
    // every recomposition.
    LaunchedEffect(authState) {
        if (authState is ConnectionState.Needed) {
            (context as? Activity)?.let { activity ->
            }
        }
    }
}

private val BadgeInset = 8.dp

@Composable
fun LoadingOverlay(
    visible: Boolean,
    progressText: String,
    modifier: Modifier,
    layout: LoadingOverlayLayout
) {
    // A hidden overlay composes nothing, so the state remembered for the pair is dropped and
    // rebuilt when the overlay is shown again.
    if (!visible) return
    when (layout) {
        LoadingOverlayLayout.CENTER_DIM -> {
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.40f)),
                contentAlignment = Alignment.Center
            ) {
                // The panel is nearly opaque so the text stays readable over the 40% black dim
                // layer.
                Surface(
                    modifier = Modifier.padding(16.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.White.copy(alpha = 0.95f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        androidx.compose.material3.LinearProgressIndicator(
                            modifier = Modifier.padding(end = 12.dp),
                            progress = { 0.25f },
                        )
                        Text(text = progressText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // This layout adds no dim layer or tap handler, and its size comes only from the given
        // modifier.
        LoadingOverlayLayout.BOTTOM_CENTER -> {
            Box(
                modifier = modifier
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = Color.White.copy(alpha = 0.95f),
                    tonalElevation = 2.dp,
                    shadowElevation = 4.dp
                ) {
                    Text(
                        text = progressText,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        LoadingOverlayLayout.FROSTED_TOP -> {
            // Parses a "current/total" pair around the last '/' of the text, clamping current to total.
            val importStage = remember(progressText) {
                // For example "Importing 3/10 photos" gives (3, 10) and "12/10" gives (10, 10).
                // "/5", "5/", "0/0" and "3/x" all give null. The pair is only re-parsed when the
                // text changes.
                var result: Pair<Int, Int>? = null
                // The last slash is used, so in "a/b 3/10" only "3/10" is read.
                val slashIdx = progressText.lastIndexOf('/')
                if (slashIdx > 0 && slashIdx != progressText.lastIndex) {
                    // The left number runs from just after the last space before the slash, or
                    // from the start of the text if there is no space.
                    val leftStart = progressText.lastIndexOf(' ', slashIdx - 1).let { if (it >= 0) it + 1 else 0 }
                    val left = progressText.substring(leftStart, slashIdx).trim().toIntOrNull()
                    // The right number ends at the first space after the slash, or at the end of
                    // the text.
                    val rightEnd = progressText.indexOf(' ', slashIdx + 1).let { if (it < 0) progressText.length else it }
                    val right = progressText.substring(slashIdx + 1, rightEnd).trim().toIntOrNull()
                    // A total of zero or less is rejected, so the fraction below never divides by
                    // zero. A negative current value is rejected as well.
                    if (left != null && right != null && left >= 0 && right > 0) {
                        val total = right
                        // A current value above the total is capped, so the bar never passes full.
                        val current = min(left, total)
                        result = Pair(current, total)
                    }
                }
                result
            }
            // The empty tap handler consumes taps on the dimmed area while this layout is shown,
            // so they do not reach the content behind it.
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.38f))
                    .pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier
                        .padding(24.dp)
                        .widthIn(min = 220.dp, max = 320.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.White.copy(alpha = 0.96f),
                    tonalElevation = 4.dp,
                    shadowElevation = 6.dp
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // When the text has no usable "current/total" pair, an indeterminate
                        // spinner is shown instead of a bar.
                        if (importStage != null) {
                            // The label is rebuilt from the parsed and capped pair, so it can
                            // differ from the raw text. For example "12/10" shows "10/10".
                            val rangeText = "${importStage.first}/${importStage.second}"
                            Text(
                                text = rangeText,
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.primary,
                                textAlign = TextAlign.Start,
                                modifier = Modifier.fillMaxWidth()
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            // The fraction is current over total, for example 3/10 draws 0.3 of
                            // the bar.
                            LinearProgressIndicator(
                                progress = { importStage.first.toFloat() / importStage.second.coerceAtLeast(1) },
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.primary,
                                trackColor = MaterialTheme.colorScheme.surfaceVariant
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = progressText,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(40.dp),
                                strokeWidth = 4.dp,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.height(20.dp))
                            Text(
                                text = progressText,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
