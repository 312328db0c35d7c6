package com.example.paimalink

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BoothTemplateEndpoints
import stubs.CloudServer

/** The photo booth from the main screen's button: templates, shooting, retake, exit. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrivaRioActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var cloud: BoothTemplateEndpoints

    private fun jpeg(color: Int, w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun frontCameraSees(color: Int) {
        ProcessCameraProvider.frameFile = File(app.cacheDir, "front-$color.jpg").apply { writeBytes(jpeg(color, 64, 48)) }
    }

    /** Lets the main looper and the app's background threads run until [cond] holds. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(600) {
            ScreenReader.idle(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out waiting for $what; shown: ${ScreenReader.texts()}")
    }

    private fun shows(text: String) = text in ScreenReader.texts()

    /** The round shutter: the one button without a label. */
    private fun shutterReady() = ScreenReader.nodes().any {
        it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Disabled !in it.config
    }

    private fun shoot() {
        waitFor("camera ready") { shutterReady() }
        ScreenReader.nodes().first {
            it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config
        }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The main screen's photo-booth button starts PrivaRioActivity; it is started the same way here. */
    private fun openBooth(): PrivaRioActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenReader.idle()
        ScreenReader.click("大头贴模式")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PrivaRioActivity::class.java.name, intent.component!!.className)
        main.finish()
        return Robolectric.buildActivity(PrivaRioActivity::class.java, intent).setup().get()
    }

    @Before
    fun setUp() {
        cloud = BoothTemplateEndpoints.shared()
        cloud.stopped = false
        cloud.publish(BoothTemplateEndpoints.Template(
            "cloud-2", "云端双格", 3, 400, 600, listOf(listOf(0.1f, 0.05f, 0.8f, 0.4f), listOf(0.1f, 0.5f, 0.8f, 0.4f)),
            jpeg(Color.WHITE, 400, 600), jpeg(Color.WHITE, 100, 150),
        ))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        frontCameraSees(Color.RED)
    }

    @Test
    fun templatesComeFromTheCloudAndFromTheCacheWhenItIsStopped() {
        val first = openBooth()
        waitFor("cloud templates") { shows("云端双格  2 张") }
        assertTrue(File(app.filesDir, "privario_templates/bg_cloud-2_3").length() > 0)
        first.finish()

        cloud.stopped = true
        openBooth()
        waitFor("cached templates") { shows("云端双格  2 张") }
        ScreenReader.click("刷新")
        waitFor("offline banner") { shows("网络不可用，使用离线模板") }
        assertTrue(shows("云端双格  2 张"))
    }

    @Test
    fun twoSlotsShootWithThePhoneCameraOneIsRetakenAndBackLeavesAfterConfirm() {
        val booth = openBooth()
        waitFor("cloud templates") { shows("云端双格  2 张") }
        ScreenReader.click("云端双格  2 张")
        waitFor("first slot") { shows("第 1 / 2 张") }
        shoot()
        waitFor("second slot") { shows("第 2 / 2 张") && shows("第 1 张") }
        shoot()
        waitFor("result") { shows("拍摄完成") }
        val firstPicture = booth.viewModel.captureResultFlow.value!!

        frontCameraSees(Color.BLUE)
        ScreenReader.click("第 2 张")
        waitFor("retaking the second slot") { shows("重拍第 2 张") }
        shoot()
        waitFor("result again") { shows("拍摄完成") && booth.viewModel.captureResultFlow.value !== firstPicture }
        val picture = booth.viewModel.captureResultFlow.value!!
        assertTrue(Color.red(picture.getPixel(200, 150)) > 200) // slot 1 kept
        assertTrue(Color.blue(picture.getPixel(200, 420)) > 200) // slot 2 retaken

        ScreenReader.click("再来一次")
        waitFor("templates again") { shows("云端双格  2 张") }
        ScreenReader.click("退出")
        assertTrue(shows("确认退出？"))
        ScreenReader.click("确定退出")
        assertTrue(booth.isFinishing)
    }
}
