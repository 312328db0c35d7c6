package com.example.paimalink

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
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
    // Read from the composition itself: the screen's spinners keep Compose from ever being idle.
    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherIntentOpensTheMainScreen() {
        CloudServer.shared() // the phone report the start sends goes to the stand-in cloud
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val shown = texts(activity.window.decorView)
        println("Main screen: " + shown.joinToString(" | "))
        assertTrue(shown.toString(), shown.containsAll(listOf("传输到电脑", "绑定云端账号", "大头贴模式", "设置", "检查更新", "上传日志")))
        activity.finish()
    }
}
