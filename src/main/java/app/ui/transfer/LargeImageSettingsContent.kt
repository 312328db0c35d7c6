package app.ui.transfer

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun ColumnScope.LargeImageSettingsContent(
    stayOnLargeImage: Boolean,
    onStayChange: (Boolean) -> Unit,
    prefs: SharedPreferences,
    autoAdvance: Boolean,
    onAdvanceChange: (Boolean) -> Unit,
) {
    // Each switch pairs its callback with its own TapPadPreferences key. Keep each key matched to
    // the title it sits under.
    TransferSettingSwitch(
        title = "传输后停留在大图",
        subtitle = "关闭后，传输完成会返回九宫格",
        checked = stayOnLargeImage,
        onCheckedChange = onStayChange.withPrefs(prefs, TapPadPreferences.KEY_STAY_ON_LARGE_IMAGE),
    )
    HorizontalDivider(color = Color(0xFFF0E9E2))
    // This switch is shown even when stayOnLargeImage is off. Only its subtitle says it applies in
    // large-image mode.
    TransferSettingSwitch(
        title = "传输后自动跳到下一张",
        subtitle = "在大图模式下生效",
        checked = autoAdvance,
        onCheckedChange = onAdvanceChange.withPrefs(prefs, TapPadPreferences.KEY_AUTO_ADVANCE_AFTER_TRANSFER),
    )
}
