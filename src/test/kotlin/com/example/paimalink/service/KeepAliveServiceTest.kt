package com.example.paimalink.service

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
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

    @Test
    fun monitorPostsWhatItSeesWithNoCameraAndNoTransferScreen() {
        val controller = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        val expected = if (service.isStorageLow()) "存储空间不足" else "相机已断开"
        val manager = shadowOf(service.getSystemService(NotificationManager::class.java))
        fun title() = manager.getNotification(1017)?.extras?.getString(Notification.EXTRA_TITLE)
        val deadline = System.currentTimeMillis() + 5000
        while (title() != expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(expected, title())
        controller.destroy()
    }
}
