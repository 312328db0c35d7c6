package com.example.paimalink.service

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class KeepAliveServiceTest {
    @Test
    fun startGoesForegroundUntilDestroyed() {
        val controller = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        assertTrue(KeepAliveService.running)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        controller.destroy()
        assertFalse(KeepAliveService.running)
    }
}
