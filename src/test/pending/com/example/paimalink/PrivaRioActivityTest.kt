package com.example.paimalink

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.WindowManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import androidx.test.espresso.AppNotIdleException
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.BoothTemplateEndpoints

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class PrivaRioActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun jpeg(color: Int, w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun idleUntil(what: String, cond: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what")
    }

    // The activity's own composition (not the rule's) runs its spinners as real infinite animations, so
    // Compose is not idle while one shows: each look waits a short while and the next one advances the clock.
    @Before fun shortIdleWait() = IdlingPolicies.setMasterPolicyTimeout(2, TimeUnit.SECONDS)
    @After fun defaultIdleWait() = IdlingPolicies.setMasterPolicyTimeout(60, TimeUnit.SECONDS)

    private fun nodes(matcher: SemanticsMatcher, unmerged: Boolean = false) = try {
        compose.onAllNodes(matcher, useUnmergedTree = unmerged).fetchSemanticsNodes()
    } catch (e: AppNotIdleException) {
        emptyList()
    }

    /** A click waits for idle too: it is tried again (within idleUntil) until it goes through. */
    private fun click(what: String, node: () -> androidx.compose.ui.test.SemanticsNodeInteraction) =
        idleUntil(what) { try { node().performClick(); true } catch (e: AppNotIdleException) { false } }

    private fun shows(text: String) =
        nodes(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(androidx.compose.ui.text.AnnotatedString(text))), unmerged = true).isNotEmpty()

    @Test
    fun opensFullScreenLoadsCloudTemplatesAndShootsWithThePhoneCamera() {
        BoothTemplateEndpoints.shared().publish(BoothTemplateEndpoints.Template(
            "cloud-2", "云端双格", 3, 400, 600, listOf(listOf(0.1f, 0.05f, 0.8f, 0.4f), listOf(0.1f, 0.5f, 0.8f, 0.4f)),
            jpeg(Color.WHITE, 400, 600), jpeg(Color.WHITE, 100, 150),
        ))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        ProcessCameraProvider.frameFile = File(app.cacheDir, "front.jpg").apply { writeBytes(jpeg(Color.RED, 64, 48)) }

        val controller = Robolectric.buildActivity(PrivaRioActivity::class.java).setup()
        val activity = controller.get()
        // Full screen: the screen stays on and the system bars are hidden until a swipe.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val decor = activity.window.decorView
        val requested = decor.windowInsetsController!!.let { it.javaClass.getMethod("getRequestedVisibleTypes").invoke(it) as Int }
        assertEquals(0, requested and WindowInsetsCompat.Type.systemBars())
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, WindowInsetsControllerCompat(activity.window, decor).systemBarsBehavior)

        // The picker shows the cloud's template (its background downloaded into the cache).
        idleUntil("cloud templates") { shows("云端双格  2 张") }
        assertTrue(File(app.filesDir, "privario_templates/bg_cloud-2_3").length() > 0)
        click("template") { compose.onNodeWithText("云端双格  2 张") }
        idleUntil("shooting") { shows("第 1 / 2 张") }

        // The shutter (the round button without a label) counts down and shoots each slot in turn.
        val shutter = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        idleUntil("camera ready") { nodes(shutter).any { SemanticsProperties.Disabled !in it.config } }
        click("shutter") { compose.onNode(shutter) }
        idleUntil("second slot") { shows("第 2 / 2 张") }
        idleUntil("first thumbnail") { nodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("第 1 张"))).isNotEmpty() }
        idleUntil("camera ready again") { nodes(shutter).any { SemanticsProperties.Disabled !in it.config } }
        click("shutter") { compose.onNode(shutter) }
        idleUntil("result") { shows("拍摄完成") }
        controller.pause().stop().destroy()
    }
}
