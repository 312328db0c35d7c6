package com.example.paimalink

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import stubs.ShadowPtpUsbRequest

/** Imports on the transfer screen: a photo picked from the phone's gallery is read and imported. */
@RunWith(RobolectricTestRunner::class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w480dp-h1600dp", shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class])
class TransferImportTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<TransferActivity>>()

    @After
    fun detach() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        CameraScreens.finish()
    }

    private fun awaitToast(prefix: String): String {
        repeat(30) {
            ScreenReader.idle(Duration.ofMillis(500))
            ShadowToast.getTextOfLatestToast()?.takeIf { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(200)
        }
        throw AssertionError("no \"$prefix\" toast; last: ${ShadowToast.getTextOfLatestToast()}; shown: ${ScreenReader.texts()}")
    }

    private fun open(intent: Intent): TransferActivity {
        CameraScreens.start()
        return Robolectric.buildActivity(TransferActivity::class.java, intent.putExtra("SERVER_IP", "127.0.0.1")).setup().also { screens += it }.get()
    }

    @Test
    fun aPickedGalleryImageAppears() {
        val activity = open(Intent(app, TransferActivity::class.java))
        CameraScreens.awaitShown("未连接相机")
        val picked = File(app.cacheDir, "PICK_0001.jpg").apply { writeBytes(CameraScreens.jpeg(5)) }
        ScreenReader.click("导入文件")
        ScreenReader.click("从手机导入")
        ScreenReader.click("从相册选择")
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals("成功导入 1 张照片", awaitToast("成功导入"))
    }
}
