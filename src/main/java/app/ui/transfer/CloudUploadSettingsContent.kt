/*
 * Builds the scrollable panel of cloud auto-upload settings from the current CloudUploadPrefs
 * snapshot. Every row reads settings.value, so any change to that state recomposes the whole
 * panel. Nothing here writes prefs directly: the album row only raises showAlbumPicker for the
 * caller to act on, the two switches receive ctx and settings, and the slider passes its value to
 * saveUploadCompressLevel.
 */
package app.ui.transfer

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.camera3.CloudUploadPrefs

/** USB 相机自动传云设置 */
@Composable
internal fun ColumnScope.CloudUploadSettingsContent(
    ctx: Context,
    settings: State<CloudUploadPrefs>,
    showAlbumPicker: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null defaultGalleryName falls back to the "not selected" text, so the row always has a
        // title.
        val defaultAlbumLabel = "默认云相册：" + (settings.value.defaultGalleryName ?: "未选择")
        // The click only flips showAlbumPicker to true; whatever observes that flag must open the
        // picker and reset it.
        SettingsItems.SettingRow(
            title = defaultAlbumLabel,
            summary = "USB 相机自动传云的目标相册，点击选择",
            modifier = Modifier.clickable { showAlbumPicker.value = true }
        )
        SettingsItems.PanelDivider()
        // The summary checks defaultGalleryId rather than the name, so a missing album id shows
        // the "choose an album first" hint.
        SettingsItems.SettingRow(
            title = "USB 相机照片自动传云",
            summary = if (settings.value.defaultGalleryId == null)
                "需先选择默认云相册"
            else
                "插入相机时直接上传到默认云相册",
            trailingContent = { AutoUploadSwitch(ctx, settings) }
        )
        SettingsItems.PanelDivider()
        SettingsItems.SettingRow(
            title = "仅 Wi-Fi 上传",
            summary = "移动网络下暂停云端上传队列",
            trailingContent = { WifiOnlySwitch(ctx, settings) }
        )
        SettingsItems.PanelDivider()
        // The slider position comes only from stored prefs, so the thumb moves once the level
        // saved by saveUploadCompressLevel comes back through settings.
        val levelValue = settings.value.compressionLevel.toFloat()
        // Level 10 or above is labelled as original quality, and lower levels show their number,
        // e.g. 4 gives "压缩档位 4".
        SettingsItems.SettingRow(
            title = if (settings.value.compressionLevel >= 10) "上传画质：原图" else "上传画质：压缩档位 ${settings.value.compressionLevel}",
            summary = "仅影响上传到云端；传电脑的压缩在「压缩设置」页"
        )
        // Over the range 1..10, steps = 8 adds eight stops between the ends, giving ten positions
        // that land on whole numbers 1 through 10.
        Slider(
            value = levelValue,
            onValueChange = { level -> saveUploadCompressLevel(ctx, level) },
            valueRange = 1f..10f,
            steps = 8,
            colors = SliderDefaults.colors(
                thumbColor = SettingsItems.switchAccentColor,
                activeTrackColor = SettingsItems.switchAccentColor,
                inactiveTrackColor = Color(0xFFE0E0E0)
            ),
            modifier = Modifier
                .fillMaxWidth()
        )
    }
}
