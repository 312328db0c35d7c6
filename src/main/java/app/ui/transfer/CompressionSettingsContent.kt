/*
 * Renders two settings sections, preview image quality and transfer compression, and reports each
 * change through its callback while also writing it to the given SharedPreferences. The selected
 * choice and the slider position come only from the current values passed in, so the UI moves only
 * when the caller feeds the changed value back. The two heading callbacks only set their
 * MutableState flags to true, and this code never sets them back to false.
 */
package app.ui.transfer

import android.content.SharedPreferences
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.CompressionSettingsContent(
    showPreviewQualityInfo: MutableState<Boolean>,
    currentPreviewQuality: String,
    onPreviewQualityChange: (String) -> Unit,
    preferences: SharedPreferences,
    currentCompressionLevel: Int,
    onCompressionLevelChange: (Int) -> Unit,
    showCompressionInfo: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsHeading(
            title = "预览图质量",
            trailing = null,
            onReset = { showPreviewQualityInfo.value = true },
        )
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each triple holds the stored value, the label and the subtitle. A choice is selected
            // when currentPreviewQuality equals its stored value. For example, tapping the second
            // choice calls onPreviewQualityChange and then writes "medium" under PREVIEW_QUALITY.
            // weight(1f) gives the three choices equal widths.
            listOf(
                Triple("low", "低", "1024 px"),
                Triple("medium", "中", "1536 px"),
                Triple("high", "高", "2560 px"),
            ).forEach { (value, title, size) ->
                SettingsChoice(
                    selected = currentPreviewQuality == value,
                    title = title,
                    onClick = {
                        onPreviewQualityChange(value)
                        preferences
                            .edit { putString(SettingsPreferenceKeys.PREVIEW_QUALITY, value) }
                    },
                    modifier = Modifier.weight(1f),
                    subtitle = size,
                )
            }
        }

        HorizontalDivider(color = Color(0xFFF0E9E2))

        val level = currentCompressionLevel
        // Maps the level onto the tier label shown in the heading. For example, 6 falls in 5..7
        // and 9 falls in 8..9. A level outside 1..10, such as 0, gets the final fallback label.
        val tierName = when {
            level == 10 -> "原图"
            level in 8..9 -> "高质量"
            level in 5..7 -> "平衡"
            level in 1..4 -> "高压缩"
            else -> "未知"
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsHeading(
                title = "传输压缩",
                trailing = "档位 $level · $tierName",
                onReset = { showCompressionInfo.value = true },
            )
            // The interaction source is remembered so the slider and its custom thumb share one
            // source across recompositions. This lets the thumb react to the slider's press and
            // drag.
            val interactionSource = remember { MutableInteractionSource() }
            val colors = SliderDefaults.colors(
                thumbColor = Color(0xFFBC600A),
                activeTrackColor = Color(0xFFD87B24),
                inactiveTrackColor = Color(0xFFEAE3DC),
            )
            // With valueRange 1..10 and steps = 8, the slider snaps to ten positions, one per
            // integer, so roundToInt only removes float error (6.9999 becomes 7). Preferences are
            // written on every onValueChange call during a drag, not only when the drag ends.
            Slider(
                value = level.toFloat(),
                onValueChange = { value ->
                    val next = value.roundToInt()
                    onCompressionLevelChange(next)
                    preferences
                        .edit { putInt(SettingsPreferenceKeys.COMPRESSION_LEVEL, next) }
                },
                steps = 8,
                valueRange = 1f..10f,
                interactionSource = interactionSource,
                thumb = {
                    SliderDefaults.Thumb(
                        interactionSource = interactionSource,
                        colors = colors,
                        thumbSize = DpSize(2.dp, 24.dp),
                    )
                },
                track = { SliderDefaults.Track(colors = colors, sliderState = it, thumbTrackGapSize = 4.dp) },
                modifier = Modifier.fillMaxWidth(),
                colors = colors,
            )
        }
    }
}
