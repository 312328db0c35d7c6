/*
 * Builds a preference-backed toggle row. StarTransferSetting reads the boolean key
 * star_transfer_enabled into remembered state, pairs it with a SettingsPrefListener callback, and
 * passes both to TransferSettingSwitch, which draws the text and the switch. The whole row is the
 * toggle target, so a tap anywhere flips the value through that one callback.
 */
package app.ui.transfer

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.paimalink.ui.screen.SettingsPrefListener

@Suppress("UNCHECKED_CAST")
@Composable
fun StarTransferSetting(prefs: SharedPreferences) {
    // The state is re-seeded from prefs only when the prefs instance changes, and it starts at
    // false when the key is absent.
    val enabled = remember(prefs) { mutableStateOf(prefs.getBoolean("star_transfer_enabled", false)) }
    val onCheckedChange = remember(enabled, prefs) {
        // The remembered listener object is cast to (Boolean) -> Unit. It must implement that
        // function type at runtime, or the cast throws ClassCastException.
        SettingsPrefListener(prefs, enabled as MutableState<Any?>, 1) as (Boolean) -> Unit
    }
    TransferSettingSwitch(
        title = "标星直接传输",
        desc = "相机新标星传 1 张，已传或\u201C不打\u201D则跳过",
        checked = enabled.value,
        onCheckedChange = onCheckedChange
    )
}

/**
 * 传输设置行：Switch + 文字。
 * checked 和回调由 State owner 统一管理，此处纯渲染无副作用。
 */
@Composable
fun TransferSettingSwitch(
    title: String, desc: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit
) {
    // toggleable makes the full row, at least 48dp high, the touch target with a Switch role. On a
    // tap it passes !checked to onCheckedChange.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all remaining width, which keeps the switch at the end
        // of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF333333), lineHeight = 18.sp)
            Text(desc, fontSize = 12.sp, color = Color(0xFF65615E), lineHeight = 16.sp)
        }
        // onCheckedChange = null makes the Switch display-only, so a tap is handled once by the
        // row's toggleable rather than twice.
        Switch(
            checked = checked, onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = Color(0xFFBC600A)
            )
        )
    }
}
