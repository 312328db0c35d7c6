package app.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.example.paimalink.ui.screen.BackArrowIconLambda
import com.example.paimalink.ui.screen.UnbindConfirmTitleLambda
import components.DialogScaffold
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ComposeCallsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun javaComposablesDrawThroughTheForwardedCalls() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            DialogScaffold.show(false) {
                UnbindConfirmTitleLambda.INSTANCE.invoke(currentComposer, 0)
                BackArrowIconLambda.INSTANCE.invoke(currentComposer, 0)
            }
        }
        compose.onNodeWithText("确认解绑手机？").assertExists()
        compose.onNodeWithContentDescription("返回").assertExists()
    }
}
