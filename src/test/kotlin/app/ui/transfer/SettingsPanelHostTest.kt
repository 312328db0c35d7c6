package app.ui.transfer

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class SettingsPanelHostTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun layoutPageKeepsChosenGridAndZeroKeyPosition() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)
        val layout = mutableStateOf("3x3")
        val zeroFirst = mutableStateOf(false)
        activity.setContent {
            TransferSettingsPanel(
                2, layout.value, false, true, zeroFirst.value, false, false, "medium", 10, prefs,
                {}, {}, { layout.value = it }, { zeroFirst.value = it }, {}, {}, {}, {},
            )
        }
        compose.onNodeWithText("4×4").performClick()
        compose.onNodeWithText("第一行").performClick()
        compose.waitForIdle()
        assertEquals("4x4", layout.value)
        assertEquals("4x4", prefs.getString("number_grid_layout", null))
        assertEquals(true, prefs.getBoolean("zero_button_at_start", false))
    }

    @Test
    fun largeImagePageSwitchWritesItsPref() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)
        val stay = mutableStateOf(false)
        activity.setContent {
            TransferSettingsPanel(
                3, "3x3", false, true, false, stay.value, false, "medium", 10, prefs,
                {}, {}, {}, {}, { stay.value = it }, {}, {}, {},
            )
        }
        compose.onNodeWithText("停留在大图模式").assertExists()
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[0].performClick()
        compose.waitForIdle()
        assertEquals(true, stay.value)
        assertEquals(true, prefs.getBoolean("stay_in_large_image_mode", false))
    }
}
