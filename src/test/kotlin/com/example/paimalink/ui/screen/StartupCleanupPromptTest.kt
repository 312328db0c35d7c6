package com.example.paimalink.ui.screen

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The prompt and its clean-up from the main screen: MainScreenPcTransferTest; this covers the switch that turns it off.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartupCleanupPromptTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun show(askPref: Boolean, coldStart: Boolean): MutableList<Int> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val prefs = activity.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("ask_startup_cleanup", askPref).commit()
        val choices = mutableListOf<Int>()
        activity.setContent { StartupCleanupPrompt(coldStart, prefs, false, true) { choices.add(it) } }
        return choices
    }

    @Test
    fun promptHiddenWhenPrefOff() {
        show(askPref = false, coldStart = true)
        compose.onNodeWithText("立即清理").assertDoesNotExist()
    }
}
