package com.example.paimalink.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.camera3.QueueStats
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TransferUploadBannerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun bannerCountsTheQueueAndOpensItOnlyWhenItHoldsTasks() {
        var opened = 0
        val stats = mutableStateOf(QueueStats(0, 0, 0, 0, 0, 0))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            TransferUploadBanner(stats.value, { opened++ }, true)
        }
        rule.onNodeWithText("上传队列").assertDoesNotExist()
        stats.value = QueueStats(total = 5, pending = 1, uploading = 1, uploaded = 2, failed = 1, uploadedPrintedFrameTotal = 3)
        rule.onNodeWithText("待:1 | 中:1 | 成:2 | 败:1 | 印:3").assertExists()
        rule.onNodeWithText("上传队列").performClick()
        assertEquals(1, opened)
    }
}
