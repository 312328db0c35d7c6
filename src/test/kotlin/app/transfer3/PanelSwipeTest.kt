package app.transfer3

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class PanelSwipeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun swipingThePanelStepsThroughTheTabsWithinTheirRange() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val tab = mutableIntStateOf(1)
        activity.setContent {
            // Tabs 0..5 (a PC monitor); the handler is remembered per range in the screen.
            Box(Modifier.fillMaxWidth().height(180.dp).testTag("panel").pointerInput(Unit, DragSelectHandler(mutableFloatStateOf(0f), 5, 0, tab)))
        }
        val panel = compose.onNodeWithTag("panel")
        panel.performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertEquals(2, tab.intValue)
        panel.performTouchInput { swipeRight() }
        panel.performTouchInput { swipeRight() }
        panel.performTouchInput { swipeRight() }
        compose.waitForIdle()
        assertEquals(0, tab.intValue)
    }
}
