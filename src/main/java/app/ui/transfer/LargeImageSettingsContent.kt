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
    // Each switch pairs its callback with its own SettingsChangeListener kind (its preference key). Keep each key matched to
    // the title it sits under.
    TransferSettingSwitch(
        title = "传输后停留在大图",
        desc = "关闭后，传输完成会返回九宫格",
        checked = stayOnLargeImage,
        onCheckedChange = SettingsChangeListener(onStayChange as (Any) -> Unit, prefs, 1),
    )
    HorizontalDivider(color = Color(0xFFF0E9E2))
    // This switch is shown even when stayOnLargeImage is off. Only its subtitle says it applies in
    // large-image mode.
    TransferSettingSwitch(
        title = "传输后自动跳到下一张",
        desc = "在大图模式下生效",
        checked = autoAdvance,
        onCheckedChange = SettingsChangeListener(onAdvanceChange as (Any) -> Unit, prefs, 2),
    )
}
