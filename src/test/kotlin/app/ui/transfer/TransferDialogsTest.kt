package app.ui.transfer

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.transfer3.onConfirm_and_exit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class TransferDialogsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun showExitDialog(): Pair<ComponentActivity, androidx.compose.runtime.MutableState<Boolean>> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val shown = mutableStateOf(true)
        activity.setContent {
            ExitConfirmDialog(
                visible = shown.value,
                onDismiss = { shown.value = false },
                onConfirm = { onConfirm_and_exit({ shown.value = it }, activity::finish) },
            )
        }
        compose.onNodeWithText("确定要退出相机传输界面吗？").assertExists()
        return activity to shown
    }

    @Test
    fun exitConfirmFinishesTheActivity() {
        val (activity, shown) = showExitDialog()
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        assertFalse(shown.value)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exitCancelKeepsTheActivity() {
        val (activity, shown) = showExitDialog()
        compose.onNodeWithText("取消").performClick()
        compose.waitForIdle()
        assertFalse(shown.value)
        assertFalse(activity.isFinishing)
    }
}
