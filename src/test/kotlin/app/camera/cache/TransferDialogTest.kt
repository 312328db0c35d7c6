package app.camera.cache

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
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
class TransferDialogTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun showsTheCachedPcAndItsButtonsReachTheirActions() {
        val calls = mutableListOf<String>()
        val verifying = mutableStateOf(false)
        val cache = ServerConnectionCache("lab-wifi", "192.168.1.20", 0L, System.currentTimeMillis(), 3, 1)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            TransferDialog(true, cache, verifying.value, { calls += "connect"; verifying.value = true }, { calls += "scan" }, { calls += "dismiss" })
        }
        compose.onNodeWithText("192.168.1.20").assertExists()
        compose.onNodeWithText("lab-wifi").assertExists()
        compose.onNodeWithText("重新扫码").performClick()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("连接").performClick()
        compose.onNodeWithText("正在验证服务器...").assertExists()
        compose.onNodeWithText("连接").assertIsNotEnabled()
        assertEquals(listOf("scan", "dismiss", "connect"), calls)
    }
}
