package com.example.paimalink

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CloudServer

/**
 * The start: the launcher's intent opens MainActivity, whose main screen shows its buttons (unbound: the cloud button offers binding). The README's start
 * command runs this test; it prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun launcherIntentOpensTheMainScreen() {
        CloudServer.shared() // the phone report the start sends goes to the stand-in cloud
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val shown = ScreenReader.texts()
        println("Main screen: " + shown.joinToString(" | "))
        assertTrue(shown.toString(), shown.containsAll(listOf("传输到电脑", "绑定云端账号", "大头贴模式", "设置", "检查更新", "上传日志")))
        activity.finish()
    }
}
