package app.ui.transfer

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.camera3.AutoTemplateSelection
import app.camera3.ChosenOutcome
import app.camera3.StaleOutcome
import app.camera3.TemplateSelection
import app.transfer2.TemplateChoice
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TemplateBadgeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun badgeNamesTheChosenTemplateAndATapAsksToRepick() {
        val selection = mutableStateOf<TemplateSelection>(AutoTemplateSelection)
        var taps = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            TemplateBadge(selection.value, { taps++ }, Modifier)
        }
        rule.onNodeWithText("模板·自动").assertExists()

        val four = TemplateChoice("t4", "r1", "Strip", 4)
        selection.value = ChosenOutcome(four)
        rule.onNodeWithText("Strip·需4张").assertExists()
        selection.value = ChosenOutcome(TemplateChoice("t1", "r1", "Single", 1))
        rule.onNodeWithText("模板·Single").assertExists()

        selection.value = StaleOutcome(four, "TEMPLATE_CHANGED")
        rule.onNodeWithText("模板失效，点此重选").performClick()
        assertEquals(1, taps)
    }
}
