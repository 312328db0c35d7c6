/*
 * Returns a ColumnScope lambda, rather than being composable itself, that shows two single-choice
 * groups split by a divider: three grid sizes and a two-way boolean option. The caller owns the
 * current values and callbacks. Each choice's click handler is a remembered PreferenceSaveAction
 * or PreferenceToggleAction built from its callback, its value and the SharedPreferences.
 */
package app.ui.transfer

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

fun LayoutSettingsContent(
    selectedLayout: String,
    onLayoutSelected: (String) -> Unit,
    prefs: SharedPreferences,
    firstRowSetting: Boolean,
    onFirstRowChanged: (Boolean) -> Unit
): @Composable ColumnScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SettingsHeading(
            title = "数字网格布局"
        )
        // selectableGroup marks the row as one selection group for accessibility, and weight(1f)
        // gives each choice an equal width.
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The first element is the key that is passed on and compared with selectedLayout, and
            // the second is the subtitle.
            val layoutOptions = listOf(
                Pair("3x3", "1–9"),
                Pair("4x3", "1–12"),
                Pair("4x4", "1–16")
            )
            for (layoutOption in layoutOptions) {
                // The title shows "4x3" as "4×3", but selection still compares the raw key, which
                // uses a plain x.
                SettingsChoice(
                    title = layoutOption.first.replace('x', '×'),
                    subtitle = layoutOption.second,
                    selected = selectedLayout == layoutOption.first,
                    onClick = remember(onLayoutSelected, layoutOption.first, prefs) {
                        // Keyed on the callback, value and prefs, so the action object survives
                        // recomposition and is rebuilt only when one of them changes.
                        PreferenceSaveAction(onLayoutSelected, layoutOption.first, prefs, 1)
                    },
                    modifier = Modifier.weight(1.0f)
                )
            }
        }
    }
    HorizontalDivider(
        color = Color(4293978594L)
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SettingsHeading(
            title = "0 键位置"
        )
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // false is listed first, so it sits on the left, and exactly one of the two values
            // always matches firstRowSetting.
            val booleanValues = listOf(false, true)
            for (booleanValue in booleanValues) {
                SettingsChoice(
                    title = if (booleanValue) "第一行" else "最后一行",
                    selected = firstRowSetting == booleanValue,
                    onClick = remember(onFirstRowChanged, booleanValue, prefs) {
                        PreferenceToggleAction(onFirstRowChanged, booleanValue, prefs, 0)
                    },
                    modifier = Modifier.weight(1.0f)
                )
            }
        }
    }
}
