package com.example.paimalink

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.lifecycle.ViewModelProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import stubs.LanPcServer
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import stubs.ShadowPtpUsbRequest
import transfer.TransferViewModel

/** The transfer screen with the stand-in USB camera plugged in: connect per brand, list the card, a new shot (sent on to the PC), detach and re-attach. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w480dp-h1600dp", shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class])
class TransferCameraTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val usb = app.getSystemService(UsbManager::class.java)!!

    private val screens = mutableListOf<org.robolectric.android.controller.ActivityController<TransferActivity>>()

    @After
    fun detach() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        CameraScreens.finish()
    }

    /** Plugs [camera] in and opens the transfer screen as the main screen hands it an attached camera. */
    private fun openWith(camera: PtpCameraStandIn): TransferActivity {
        CameraScreens.start()
        val device = camera.plugIn(usb)
        val intent = Intent(app, TransferActivity::class.java).putExtra("SERVER_IP", "127.0.0.1").putExtra(UsbManager.EXTRA_DEVICE, device)
        return Robolectric.buildActivity(TransferActivity::class.java, intent).setup().also { screens += it }.get()
    }

    private fun connects(camera: PtpCameraStandIn) {
        openWith(camera)
        CameraScreens.awaitShown("已连接")
        assertTrue(ScreenReader.texts().toString(), ScreenReader.texts().any { it.contains(camera.model) })
    }

    @Test
    fun canonCameraConnectsListsTheCardAndComesBackAfterADetach() {
        val camera = PtpCameraStandIn()
        camera.addFile(0x00010001, "IMG_0001.JPG", CameraScreens.jpeg(1))
        camera.addFile(0x00010001, "IMG_0002.JPG", CameraScreens.jpeg(2))
        openWith(camera)
        CameraScreens.awaitShown("Canon EOS R6")
        CameraScreens.awaitShown("选择存储卡")
        ScreenReader.click("全选")
        ScreenReader.click("确定")
        CameraScreens.awaitShown("(2张)")
        ScreenReader.click("不加载")

        val device = usb.deviceList.values.single()
        camera.unplug(usb, device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        CameraScreens.awaitShown("未连接相机")
        val again = camera.plugIn(usb)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, again))
        CameraScreens.awaitShown("已连接")
        assertTrue(camera.sessionOpen)
    }

    /** Opens the Canon stand-in's card (all storages, nothing loaded up front). */
    private fun openCard(camera: PtpCameraStandIn): TransferActivity = openWith(camera).also {
        CameraScreens.awaitShown("选择存储卡")
        ScreenReader.click("全选")
        ScreenReader.click("确定")
    }

    @Test
    fun aNewShotAppearsDuringTheSession() {
        val camera = PtpCameraStandIn()
        camera.addFile(0x00010001, "IMG_0001.JPG", CameraScreens.jpeg(1))
        openCard(camera)
        CameraScreens.awaitShown("(1张)")
        ScreenReader.click("不加载")
        camera.addFile(0x00010001, "IMG_0002.JPG", CameraScreens.jpeg(2))
        CameraScreens.awaitShown("IMG_0002.JPG")
    }

    /** A shot taken while the screen is open, seen through [camera]'s own event stream. */
    private fun aShotAppears(camera: PtpCameraStandIn, name: String, shoot: () -> Unit) {
        openWith(camera)
        CameraScreens.awaitShown("已连接")
        shoot()
        CameraScreens.awaitShown(name)
    }

    @Test
    fun aNewNikonShotAppears() = PtpCameraStandIn(0x04B0, 0x0442, "Nikon", "Z 6_2", 0x0A).let { camera ->
        aShotAppears(camera, "DSC_0002.JPG") { camera.addFile(0x00010001, "DSC_0002.JPG", CameraScreens.jpeg(2)) }
    }

    /** A Sony shot taken once the screen's connect-time look into the camera's buffer is over: Sony's own event brings it in. */
    @Test
    fun aNewSonyShotAppears() = PtpCameraStandIn(0x054C, 0x0CCC, "Sony Corporation", "ILCE-7M4", 0x11).let { camera ->
        aShotAppears(camera, "DSC00002.JPG") {
            ScreenReader.waitFor("the connect-time buffer check") { ShadowLog.getLogsForTag("SonyPhotoFetchService").any { "读取结束" in it.msg } }
            camera.shootToBuffer("DSC00002.JPG", CameraScreens.jpeg(2))
        }
    }

    /** Two shots added to a Lumix card during the session appear through its capture queue, and with auto-transfer on reach the PC. */
    @Test
    fun newLumixShotsAppearAndAreSentToThePc() {
        val pc = LanPcServer().start()
        try {
            app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE).edit().putBoolean("auto_transfer_enabled", true).commit()
            val camera = PtpCameraStandIn(0x04DA, 0x2382, "Panasonic", "DC-S5M2", 0x1C)
            val monitor = ViewModelProvider(openWith(camera))[TransferViewModel::class.java].pcConnection!!
            CameraScreens.awaitShown("已连接")
            ScreenReader.waitFor("the PC connected") { monitor.state.value.isConnected }
            camera.addFile(0x00010001, "P1000002.JPG", CameraScreens.jpeg(2))
            camera.addFile(0x00010001, "P1000003.JPG", CameraScreens.jpeg(3))
            CameraScreens.awaitShown("P1000002.JPG")
            CameraScreens.awaitShown("P1000003.JPG")
            ScreenReader.waitFor("the PC got both shots") { pc.photos.size == 2 }
            assertEquals(setOf("P1000002_____01", "P1000003_____01"), pc.photos.map { it.fileName.substringBeforeLast('.') }.toSet())
        } finally {
            pc.stop()
        }
    }

    /** A shot already in the Sony camera's buffer when it connects: the screen's connect-time look into the buffer brings it in. */
    @Test
    fun aSonyShotWaitingInTheBufferAppears() {
        val camera = PtpCameraStandIn(0x054C, 0x0CCC, "Sony Corporation", "ILCE-7M4", 0x11)
        camera.shootToBuffer("DSC00001.JPG", CameraScreens.jpeg(1))
        openWith(camera)
        CameraScreens.awaitShown("已连接")
        ScreenReader.waitFor("the connect-time buffer check") { ShadowLog.getLogsForTag("SonyPhotoFetchService").any { "读取结束" in it.msg } }
        CameraScreens.awaitShown("DSC00001.JPG")
        // The cell's image carries the file name once its thumbnail has loaded (failed, it shows "加载失败" and no name).
        ScreenReader.waitFor("the shot's thumbnail") { "DSC00001.JPG" in imagesShown() }
        // Opened large, the original comes from the cache: the camera's buffer object is gone.
        ScreenReader.click("DSC00001.JPG")
        CameraScreens.awaitShown("64 × 48")
        ScreenReader.waitFor("the original shown") { "照片预览（缩略图）" !in imagesShown() }
    }

    /** With auto transfer on and the PC connected, the shot the connect-time look into the buffer brings in reaches the PC. */
    @Test
    fun aSonyShotWaitingInTheBufferIsSentToThePcWithAutoTransferOn() {
        val pc = LanPcServer().start()
        try {
            app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE).edit().putBoolean("auto_transfer_enabled", true).commit()
            val camera = PtpCameraStandIn(0x054C, 0x0CCC, "Sony Corporation", "ILCE-7M4", 0x11)
            camera.shootToBuffer("DSC00001.JPG", CameraScreens.jpeg(1))
            val monitor = ViewModelProvider(openWith(camera))[TransferViewModel::class.java].pcConnection!!
            ScreenReader.waitFor("the PC connected") { monitor.state.value.isConnected }
            CameraScreens.awaitShown("已连接")
            ScreenReader.waitFor("the connect-time buffer check") { ShadowLog.getLogsForTag("SonyPhotoFetchService").any { "读取结束" in it.msg } }
            CameraScreens.awaitShown("DSC00001.JPG")
            ScreenReader.waitFor("the PC got the shot") { pc.photos.isNotEmpty() }
            assertEquals("DSC00001_____01", pc.photos.single().fileName.substringBeforeLast('.'))
        } finally {
            pc.stop()
        }
    }

    @Test
    fun aNewShotIsSentToThePcWithAutoTransferOn() {
        val pc = LanPcServer().start()
        try {
            app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE).edit().putBoolean("auto_transfer_enabled", true).commit()
            val camera = PtpCameraStandIn()
            val screen = openCard(camera)
            val monitor = ViewModelProvider(screen)[TransferViewModel::class.java].pcConnection!!
            ScreenReader.waitFor("the PC connected") { monitor.state.value.isConnected }
            camera.addFile(0x00010001, "IMG_0003.JPG", CameraScreens.jpeg(3))
            CameraScreens.awaitShown("IMG_0003.JPG")
            ScreenReader.waitFor("the PC got the shot") { pc.photos.isNotEmpty() }
            assertEquals("IMG_0003_____01", pc.photos.single().fileName.substringBeforeLast('.'))
            assertEquals(1, pc.photos.single().copies)
        } finally {
            pc.stop()
        }
    }

    @Test
    fun aPhotoStarredOnTheCameraIsSentToThePc() {
        // The grid's progress spinners never let the looper idle otherwise.
        ShadowChoreographer.setPaused(true)
        val pc = LanPcServer().start()
        try {
            // What the transfer settings' "标星直接传输" switch stores.
            app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE).edit().putBoolean("star_transfer_enabled", true).commit()
            val camera = cardChosen(2)
            load(camera, "快速加载")
            CameraScreens.awaitShown("IMG_0002.JPG")
            camera.rate(2, 3)
            ScreenReader.waitFor("the PC got the starred photo") { pc.photos.isNotEmpty() }
            assertEquals("IMG_0002_____01", pc.photos.single().fileName.substringBeforeLast('.'))
            assertEquals(1, pc.photos.single().copies)
        } finally {
            pc.stop()
        }
    }

    @Test
    fun nikonCameraConnects() = connects(PtpCameraStandIn(0x04B0, 0x0442, "Nikon", "Z 6_2", 0x0A))

    @Test
    fun sonyCameraConnects() = connects(PtpCameraStandIn(0x054C, 0x0CCC, "Sony Corporation", "ILCE-7M4", 0x11))

    @Test
    fun lumixCameraConnects() = connects(PtpCameraStandIn(0x04DA, 0x2382, "Panasonic", "DC-S5M2", 0x1C))

    @Test
    fun olympusCameraConnects() = connects(PtpCameraStandIn(0x07B4, 0x0130, "OLYMPUS", "E-M1MarkIII", 6))

    /**
     * A card of [count] photos (and [elsewhere] more on a second storage, left unchosen), the storage chosen, the grid's
     * own first read (of the newest [quick]) done, the load-mode dialog open.
     */
    private fun cardChosen(count: Int, quick: Int = 45, elsewhere: Int = 0): PtpCameraStandIn {
        app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE).edit().putInt("quick_load_photo_count", quick).commit()
        val camera = PtpCameraStandIn(storageIds = listOf(0x00020001, 0x00010001))
        (1..count).forEach { camera.addFile(0x00010001, "IMG_%04d.JPG".format(it), CameraScreens.jpeg(it)) }
        (1..elsewhere).forEach { camera.addFile(0x00020001, "DSC_%04d.JPG".format(it), CameraScreens.jpeg(40 + it)) }
        openWith(camera)
        CameraScreens.awaitShown("选择存储卡")
        ScreenReader.click("SD卡") // the last card: storage 0x00010001
        ScreenReader.click("确定")
        CameraScreens.awaitShown("全量加载")
        // The grid reads the card once on its own; a load-mode click while that runs is ignored.
        ScreenReader.waitFor("the first read") { ScreenReader.texts().any { it.endsWith("张)") } && "折叠该小时" in ScreenReader.texts() }
        ScreenReader.idle(Duration.ofSeconds(1))
        return camera
    }

    private fun imagesShown(): List<String> =
        ScreenReader.nodes().flatMap { it.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }.orEmpty() }

    /** Clicks a load-mode button: the dialog closes and the card is read again. */
    private fun load(camera: PtpCameraStandIn, button: String) {
        val reads = synchronized(camera) { camera.received.count { it == 0x1007 } }
        ScreenReader.click(button)
        ScreenReader.waitFor("a new read of the card") { synchronized(camera) { camera.received.count { it == 0x1007 } } > reads }
        assertTrue(ScreenReader.texts().none { it == "选择加载模式" })
    }

    private fun objectInfosRead(camera: PtpCameraStandIn) = synchronized(camera) { camera.received.count { it == 0x1008 } }

    /** Clicks a load-mode button and lets its read of [photos] photos (their object info) run to its end. */
    private fun loadRead(camera: PtpCameraStandIn, button: String, photos: Int) {
        val before = objectInfosRead(camera)
        load(camera, button)
        ScreenReader.waitFor("a read of $photos photos") { objectInfosRead(camera) - before >= photos }
        ScreenReader.idle(Duration.ofSeconds(1))
    }

    // On a screen short enough that the grid's end stays out of sight, no "load more" adds the rest of the card.
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    fun quickLoadListsTheCard() {
        val camera = cardChosen(12, quick = 10)
        loadRead(camera, "快速加载", 10)
        CameraScreens.awaitShown("(10张)")
    }

    // On a tall screen the grid's end is in sight: "load more" has read the rest of the chosen storage before the click.
    @Test
    fun fullLoadListsTheCard() {
        val camera = cardChosen(12, quick = 10, elsewhere = 2)
        CameraScreens.awaitShown("(12张)")
        loadRead(camera, "全量加载", 12)
        CameraScreens.awaitShown("(12张)")
    }

    @Test
    fun gridCellsShowTheCameraThumbnails() {
        val camera = cardChosen(2)
        // A cell's image carries its file name once its thumbnail has loaded (while loading or failed it shows none).
        ScreenReader.waitFor("both thumbnails") { imagesShown().containsAll(listOf("IMG_0001.JPG", "IMG_0002.JPG")) }
        assertEquals(2, synchronized(camera) { camera.received.count { it == 0x100A } })
    }

    @Test
    fun aPhotoOpensLarge() {
        val camera = cardChosen(2)
        load(camera, "快速加载")
        ScreenReader.waitFor("the thumbnails") { "IMG_0001.JPG" in imagesShown() }
        ScreenReader.click("IMG_0001.JPG")
        CameraScreens.awaitShown("64 × 48")
        // The original is read in parts (GetPartialObject); the thumbnail stands in until the original has faded in.
        ScreenReader.waitFor("the original shown") { "照片预览（缩略图）" !in imagesShown() }
        assertTrue(synchronized(camera) { 0x101B in camera.received })
        assertTrue(ScreenReader.texts().toString(), ScreenReader.texts().any { it.contains(" / 2") && it.contains("IMG_0001.JPG") })
    }
}
