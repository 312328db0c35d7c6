package com.example.paimalink

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiSsid
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import app.camera3.ImportLockToken
import app.camera3.PhotoUploadManager
import app.camera3.ServerConnectionCacheManager
import app.camera3.UploadQueueManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowToast
import stubs.CloudServer
import stubs.LanPcServer
import stubs.PtpCameraStandIn
import stubs.QrScannerCamera
import app.transfer2.TransferV2Client

/** From the main screen: to the PC by its QR code or the cached connection, USB forwarding, start-up clean-up, the two link buttons. */
@RunWith(RobolectricTestRunner::class)
class MainScreenPcTransferTest {
    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private var screen: ActivityController<MainActivity>? = null
    private val activity get() = screen!!.get()

    @Before fun onWifi() {
        CloudServer.shared()
        ServerConnectionCacheManager.instance = null // a new process: the cache manager is made again on this run's app
        val ssid = WifiSsid.fromBytes("lab-wifi".toByteArray())
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(WifiInfo.Builder().setSsid(ssid.bytes).build())
    }

    @After fun close() {
        QrScannerCamera.image = null
        screen?.pause()?.stop()?.destroy()
        ServerConnectionCacheManager.instance = null
    }

    /** The start's location and notification requests were answered before; the camera's as given. */
    private fun open(cameraGranted: Boolean = true) {
        val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app as Application).grantPermissions(*(if (cameraGranted) permissions + Manifest.permission.CAMERA else permissions).toTypedArray())
        ScreenReader.freshUiDispatcher()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        ScreenReader.idle(Duration.ofSeconds(1))
    }

    private fun qrImage(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) img.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** The next activity the screen started, past the permission requests of its start. */
    private fun started(): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    private val cachePrefs get() = app.getSharedPreferences("server_connection_cache", Context.MODE_PRIVATE)

    @Test
    fun aPcCodeOpensTheTransferScreenWithItsIpAndIsRecorded() {
        open(cameraGranted = false)
        ScreenReader.click("传输到电脑")
        val request = shadowOf(activity).lastRequestedPermission!!
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        QrScannerCamera.image = qrImage("192.168.1.20")
        ScreenReader.idle(Duration.ofMillis(500))
        assertNull(started()) // no preview before the permission
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        var intent: Intent? = null
        ScreenReader.waitFor("a started screen") { started()?.also { intent = it } != null }
        assertEquals(TransferActivity::class.java.name, intent!!.component!!.className)
        assertEquals("192.168.1.20", intent!!.getStringExtra("SERVER_IP"))
        val cached = cachePrefs.getString("cached_connection", null)!!
        assertTrue(cached, cached.contains("\"server_ip\":\"192.168.1.20\"") && cached.contains("lab-wifi"))
    }

    @Test
    fun aSecurePcCodePairsWithThatPcAndOpensItsTransferScreen() {
        stubs.AndroidKeyStoreStandIn.install()
        val pc = stubs.LanPcV2Server(stubs.V2TestHost.up(18889), listen = stubs.V2TestHost.PHONE).start()
        try {
            open()
            ScreenReader.click("传输到电脑")
            QrScannerCamera.image = qrImage(pc.qrCode())
            var intent: Intent? = null
            ScreenReader.waitFor("the paired PC's screen", 30_000) { started()?.also { intent = it } != null }
            assertEquals(pc.host, intent!!.getStringExtra("SERVER_IP"))
            assertTrue(TransferV2Client.isPaired(app, pc.host))
        } finally {
            pc.stop()
            stubs.V2TestHost.down()
        }
    }

    @Test
    fun aCodeThatIsNoPcCodeOpensNothing() {
        open()
        ScreenReader.click("传输到电脑")
        QrScannerCamera.image = qrImage("https://example.org/not-a-pc")
        ScreenReader.waitFor("the refusal") { ScreenReader.texts().contains("不是电脑端的传输二维码") }
        assertNull(started())
    }

    @Test
    fun aValidCachedConnectionOpensQuickConnectWhoseConfirmVerifiesThePc() {
        cachePrefs.edit().putString("cached_connection", JsonObject().apply {
            addProperty("wifi_ssid", "lab-wifi"); addProperty("server_ip", "127.0.0.1")
            addProperty("last_connected_time", System.currentTimeMillis()); addProperty("last_verified_time", System.currentTimeMillis())
            addProperty("success_count", 3); addProperty("protocol", 1)
        }.toString()).commit()
        val pc = LanPcServer().start()
        try {
            open()
            ScreenReader.click("传输到电脑")
            assertTrue(ScreenReader.texts().toString(), ScreenReader.texts().contains("127.0.0.1"))
            ScreenReader.click("连接")
            var intent: Intent? = null
            ScreenReader.waitFor("a started screen") { started()?.also { intent = it } != null }
            assertEquals(TransferActivity::class.java.name, intent!!.component!!.className)
            assertEquals("127.0.0.1", intent!!.getStringExtra("SERVER_IP"))
            assertTrue(cachePrefs.getString("cached_connection", null)!!.contains("\"success_count\":4"))
        } finally {
            pc.stop()
        }
    }

    @Test
    fun aCameraAttachedInTransferModeIsForwarded() {
        open()
        val device = PtpCameraStandIn().plugIn(app.getSystemService(UsbManager::class.java)!!)
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        screen!!.newIntent(attach)
        assertNull(started()) // not in transfer mode: ignored
        ScreenReader.click("传输到电脑")
        screen!!.newIntent(attach)
        val intent = started()!!
        assertEquals(TransferActivity::class.java.name, intent.component!!.className)
        assertEquals(device, intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java))
    }

    @Test
    fun theStartupPromptClearsTheCachedPhotosAndTheUploadQueue() {
        app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE).edit().putBoolean("ask_startup_cleanup", true).commit()
        val cache = File(app.filesDir, "photo_cache").apply { mkdirs() }
        val photos = listOf("IMG_0001.JPG", "IMG_0002.jpg").map { File(cache, it).apply { writeBytes(ByteArray(16)) } }
        val queue = ImportLockToken.getOrCreate {
            UploadQueueManager(app, Dispatchers.IO, CoroutineScope(Dispatchers.IO), "upload_queue", PhotoUploadManager(app, "127.0.0.1"), null)
        }
        runBlocking { queue.enqueue(ByteArray(16), "IMG_0003_____01", "01", "IMG_0003.JPG", 10, recordKey = null) }
        val saved = app.getSharedPreferences("upload_queue_cloud_g1", Context.MODE_PRIVATE).apply { edit().putString("all_tasks", "[]").commit() }
        open()
        ScreenReader.click("立即清理")
        ScreenReader.waitFor("the clean-up toast") { ShadowToast.getTextOfLatestToast() == "已清理下载照片和上传队列" }
        assertTrue(photos.none { it.exists() })
        assertTrue(queue.tasksFlow.value.isEmpty())
        assertFalse(saved.contains("all_tasks")) // a cloud queue an earlier session saved
    }

    @Test
    fun theWebsiteAndPhotoBoothButtonsOpenTheirTargets() {
        open()
        ScreenReader.click("官网")
        val site = started()!!
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertTrue(site.dataString, site.dataString!!.startsWith("https://"))
        ScreenReader.click("大头贴模式")
        assertEquals("com.example.paimalink.PrivaRioActivity", started()!!.component!!.className)
    }
}
