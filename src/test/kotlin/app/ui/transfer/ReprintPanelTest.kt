package app.ui.transfer

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.LanPcServer

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReprintPanelTest {
    @get:Rule
    // Resumptions queue on the test scheduler, so the panel's toasts run on the main thread as in the app
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun photoNumberWithCopyCountIsQueuedForReprintOnThePc() {
        val pc = LanPcServer().start()
        try {
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
                ReprintPanel(LocalContext.current, "127.0.0.1", Modifier)
            }
            rule.onNode(hasSetTextAction()).performTextInput("IMG_000302")
            rule.onNodeWithText("重打印").performClick()
            rule.waitUntil(10_000) { pc.reprints.isNotEmpty() }
            assertEquals(LanPcServer.Reprint("IMG_0003", 2), pc.reprints.single())
        } finally {
            pc.stop()
        }
    }
}
