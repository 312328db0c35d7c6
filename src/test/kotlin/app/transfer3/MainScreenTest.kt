package app.transfer3

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import components.DialogScaffold
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsItsButtonsAndEachCallsItsAction() {
        val clicks = mutableListOf<String>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            DialogScaffold.show(false) {
                MainScreen(
                    title = null, isLoading = true, message = "alice",
                    onClick = { clicks += "pc" }, onLongClick = { clicks += "cloud" },
                    onSettingsClick = { clicks += "booth" }, onCheckUpdateClick = { clicks += "settings" },
                    onTestButtonClick = { clicks += "log" }, onScanClick = { clicks += "update" },
                    onAboutClick = { clicks += "site" }, showTestButton = false
                )
            }
        }
        compose.onNodeWithText("(已绑定：alice)").assertExists()
        for (label in listOf("传输到电脑", "传输到云端", "大头贴模式", "设置", "检查更新", "官网", "上传日志")) {
            compose.onNodeWithText(label).performClick()
        }
        assertEquals(listOf("pc", "cloud", "booth", "settings", "update", "site", "log"), clicks)
    }
}
