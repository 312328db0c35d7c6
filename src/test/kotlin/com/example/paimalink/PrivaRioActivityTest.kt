package com.example.paimalink

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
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
import android.content.Intent
import android.hardware.usb.UsbManager
import app.camera4.Frame
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import stubs.ShadowPtpUsbRequest
import app.camera3.BindingAccountManager
import app.camera3.BindingManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import app.network.NetworkHolder
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints
import stubs.BoothPrintEndpoints
import stubs.BoothTemplateEndpoints
import stubs.CloudServer

/** The photo booth from the main screen's button: templates, shooting, retake, exit; the picture, with cloud print off. */
// Runs in a JVM of its own (pom.xml): after PrivaRioViewModel2Test in the same JVM, the booth's template
// load never completed (cause not found; the cloud client was on the stand-in's port).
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
        val end = System.nanoTime() + 60_000_000_000L
        while (System.nanoTime() < end) {
            ScreenReader.idle(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(20)
        }
        val cloud = (NetworkHolder.lazyInstance1.takeIf { it.isInitialized() }?.value as? retrofit2.Retrofit)?.baseUrl()
        throw AssertionError("timed out waiting for $what; cloud client on $cloud; shown: ${ScreenReader.texts()}")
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

    // The binding singletons outlive the test's application: drop them for the next test.
    @After fun dropSingletons() {
        BindingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BindingAccountManager.instance = null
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

    /** Whether the button showing [text] can be pressed. */
    private fun pressable(text: String) = ScreenReader.nodes().first {
        it.config.getOrNull(SemanticsActions.OnClick) != null && text in ScreenReader.textsOf(it)
    }.let { SemanticsProperties.Disabled !in it.config }

    @Test
    fun twoSlotsShootWithThePhoneCameraOneIsRetakenAndBackLeavesAfterConfirm() {
        // Bound to an account the cloud lists a print preset for: cloud print stays off all the same.
        AndroidKeyStoreStandIn.install()
        BoothPrintEndpoints.shared().presets.apply { clear(); add("p6" to "6 寸") }
        runBlocking { BindingManager.getInstance(app).confirmBinding(BindingEndpoints.shared().newCode("erin")) }
        val booth = openBooth()
        waitFor("print presets") { booth.viewModel.uiStateFlow.value.presets.isNotEmpty() }
        waitFor("cloud templates") { shows("云端双格  2 张") }
        ScreenReader.click("云端双格  2 张")
        waitFor("first slot") { shows("第 1 / 2 张") }
        shoot()
        waitFor("second slot") { shows("第 2 / 2 张") && shows("第 1 张") }
        shoot()
        waitFor("result") { shows("拍摄完成") }
        assertTrue(shows("未配置云打印") && shows("1 份"))
        assertTrue(!pressable("打印") && !pressable("−") && !pressable("+"))
        val firstPicture = booth.viewModel.captureResultFlow.value!!
        assertEquals(400 to 600, firstPicture.width to firstPicture.height)
        assertEquals(Color.WHITE, firstPicture.getPixel(10, 10))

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

    /**
     * The USB camera source: a Nikon the transfer screen connected (the main screen hands it an attached camera), its
     * live view in the frame (the window drawn through a few hundred frames), two remote shots read back from its card. Its live view never stops sending frames, so
     * Compose frames run only as the tests' idling moves the clock (a paused Choreographer), else the looper never idles.
     */
    @Test
    @Config(shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class])
    fun twoSlotsShootWithTheUsbCamera() {
        ShadowChoreographer.setPaused(true)
        val camera = PtpCameraStandIn(0x04B0, 0x0442, "Nikon", "Z 6_2", 0x0A).apply { sees = jpeg(Color.GREEN, 64, 48) }
        CameraScreens.start()
        val device = camera.plugIn(app.getSystemService(UsbManager::class.java)!!)
        val intent = Intent(app, TransferActivity::class.java).putExtra(UsbManager.EXTRA_DEVICE, device)
        val transfer = Robolectric.buildActivity(TransferActivity::class.java, intent).setup()
        CameraScreens.awaitShown("已连接")
        transfer.pause().stop().destroy()
        try {
            val booth = openBooth()
            waitFor("cloud templates") { shows("云端双格  2 张") }
            ScreenReader.click("云端双格  2 张")
            waitFor("the USB source offered") { shows("USB 相机") }
            ScreenReader.click("USB 相机")
            waitFor("live view") { (booth.viewModel.sourceStateFlow.value as? Frame)?.bitmap != null }
            // A few hundred live frames, the window drawn as it shows them.
            val window = booth.window.decorView
            val canvas = Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888))
            val frames = camera.received.count { it == 0x9203 } + 300
            val until = System.currentTimeMillis() + 90_000
            while (camera.received.count { it == 0x9203 } < frames) {
                check(System.currentTimeMillis() < until) { "the live view stopped sending frames" }
                ScreenReader.idle(Duration.ofMillis(20))
                window.draw(canvas)
            }
            val shot = System.nanoTime()
            shoot()
            waitFor("second slot") { shows("第 2 / 2 张") }
            // The shot's ObjectAdded ends the wait for the photo, well before its 10 s timeout.
            assertTrue(System.nanoTime() - shot < 8_000_000_000L)
            camera.sees = jpeg(Color.BLUE, 64, 48)
            shoot()
            waitFor("result") { shows("拍摄完成") }
            val picture = booth.viewModel.captureResultFlow.value!!
            assertTrue(Color.green(picture.getPixel(200, 150)) > 200 && Color.blue(picture.getPixel(200, 150)) < 60)
            assertTrue(Color.blue(picture.getPixel(200, 420)) > 200 && Color.green(picture.getPixel(200, 420)) < 60)
            assertEquals(2, camera.received.count { it == 0x9207 })
        } finally {
            CameraScreens.finish()
        }
    }
}
