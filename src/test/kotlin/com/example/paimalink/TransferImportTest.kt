package com.example.paimalink

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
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
import stubs.ShadowPtpMtpDevice
import stubs.ShadowPtpUsbDeviceConnection
import stubs.ShadowPtpUsbRequest

/**
 * Imports on the transfer screen: a photo picked from the phone's gallery or taken with its camera; the camera card's photos into the phone
 * cache, all at once ("从存储卡导入", no duplicates on a second run) or picked from its thumbnails ("从存储卡选择导入",
 * the dialog the cloud-source names stand for since 8d0618b).
 */
@RunWith(RobolectricTestRunner::class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w480dp-h1600dp", shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class, ShadowPtpMtpDevice::class])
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
        // An import shows an endless (indeterminate) progress bar: unpaused, Robolectric's Choreographer moves the
        // clock on for each frame it asks for, so idling the main looper to empty never ends. Paused, frames come as
        // ScreenReader.idle(Duration) advances the clock.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(TransferActivity::class.java, intent.putExtra("SERVER_IP", "127.0.0.1")).setup().also { screens += it }.get()
    }

    /** Opens the screen without a camera and the phone-import dialog, once the screen hands imports to its grid. */
    private fun phoneImport(): TransferActivity {
        val activity = open(Intent(app, TransferActivity::class.java))
        CameraScreens.awaitShown("未连接相机")
        ScreenReader.waitFor("the screen's import hand-over") { activity.photoImportManager.onPhotosImported != null }
        ScreenReader.click("导入文件")
        ScreenReader.click("从手机导入")
        return activity
    }

    /** Picks PICK_0001.jpg .. PICK_000[count].jpg (real JPEGs) in the gallery the screen opens. */
    private fun pickFromGallery(activity: TransferActivity, count: Int = 1) {
        val picked = (1..count).map { Uri.fromFile(File(app.cacheDir, "PICK_000$it.jpg").apply { writeBytes(shot(4 + it)) }) }
        ScreenReader.click("从相册选择")
        val pick = shadowOf(activity).nextStartedActivityForResult
        val clip = android.content.ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().also { it.clipData = clip })
    }

    @Test
    fun aPickedGalleryImagesEachAppear() {
        pickFromGallery(phoneImport(), 2)
        assertEquals("成功导入 2 张照片", awaitToast("成功导入"))
        CameraScreens.awaitShown("PICK_0001.jpg")
        CameraScreens.awaitShown("PICK_0002.jpg")
    }

    @Test
    fun aTakenPictureAppears() {
        val activity = phoneImport()
        ScreenReader.click("拍照")
        val take = shadowOf(activity).nextStartedActivityForResult
        val name = take.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
        File(app.externalCacheDir, name).writeBytes(shot(7)) // the camera app writes the picture to the given Uri
        shadowOf(activity).receiveResult(take.intent, Activity.RESULT_OK, Intent())
        CameraScreens.awaitShown(name)
        assertEquals(1, cached().size)
    }

    private val usb = app.getSystemService(UsbManager::class.java)!!

    private fun openWith(camera: PtpCameraStandIn): TransferActivity {
        val device = camera.plugIn(usb)
        return open(Intent(app, TransferActivity::class.java).putExtra(UsbManager.EXTRA_DEVICE, device)).also {
            CameraScreens.awaitShown("选择存储卡")
            ScreenReader.click("全选")
            ScreenReader.click("确定")
            CameraScreens.awaitShown("(2张)")
            ScreenReader.click("不加载")
        }
    }

    private fun cached(): List<File> = File(app.filesDir, "photo_cache").listFiles().orEmpty().filter { it.name.endsWith(".jpg") }.sortedBy { it.name }

    /** A camera photo: a real JPEG with the EXIF capture time a camera writes (the cache keys on it). */
    private fun shot(seed: Int): ByteArray {
        val file = File(app.cacheDir, "shot$seed.jpg").apply { writeBytes(CameraScreens.jpeg(seed)) }
        androidx.exifinterface.media.ExifInterface(file).apply { setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL, "2025:01:01 12:00:0$seed"); saveAttributes() }
        return file.readBytes().also { file.delete() }
    }

    private fun cardWith(vararg names: String) = PtpCameraStandIn().apply { names.forEachIndexed { i, n -> addFile(0x00010001, n, shot(i + 1)) } }

    @Test
    fun bCardImportCachesTheCameraPhotosOnce() {
        val camera = cardWith("IMG_0001.JPG", "IMG_0002.JPG")
        openWith(camera)
        ScreenReader.click("导入文件")
        ScreenReader.click("从存储卡导入")
        assertEquals("导入完成: 2 张照片", awaitToast("导入"))
        assertEquals(listOf(shot(1), shot(2)).map { it.toList() }, cached().map { it.readBytes().toList() })
        ShadowToast.reset()
        ScreenReader.click("导入文件")
        ScreenReader.click("从存储卡导入")
        assertEquals("导入完成: 0 张照片", awaitToast("导入"))
        assertEquals(2, cached().size)
    }

    @Test
    fun cPreviewImportCachesThePickedPhotos() {
        openWith(cardWith("IMG_0001.JPG", "IMG_0002.JPG"))
        ScreenReader.click("导入文件")
        ScreenReader.click("从存储卡选择导入")
        CameraScreens.awaitShown("已选择 0 / 2 张")
        ScreenReader.click("全选")
        ScreenReader.click("导入 2 张")
        assertEquals("成功导入 2 张照片", awaitToast("成功导入"))
        assertEquals(2, cached().size)
    }

    @Test
    fun dSaveWritesThePhotoToTheAlbum() {
        openLarge(cardWith("IMG_0001.JPG", "IMG_0002.JPG"))
        val inserts = shadowOf(app.contentResolver).insertStatements
        val before = inserts.size
        ScreenReader.click("保存")
        ScreenReader.waitFor("the album entry") { inserts.size > before }
        val entry = inserts.drop(before).single()
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.uri)
        assertEquals("DCIM/PaimaLink", entry.contentValues.getAsString(android.provider.MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("IMG_0001", entry.contentValues.getAsString(android.provider.MediaStore.Images.Media.DISPLAY_NAME))
    }

    @Test
    fun eDeleteConfirmedDeletesThePhoto() {
        openLarge(cardWith("IMG_0001.JPG", "IMG_0002.JPG"))
        ScreenReader.click("删除")
        CameraScreens.awaitShown("确定要删除这张照片吗？")
        ScreenReader.click("确认删除")
        assertEquals("1 张照片已删除", awaitToast("1 张"))
    }

    /** A camera photo's cached file comes back as the large view reads it again from the card; a picked one's is gone. */
    @Test
    fun eDeleteConfirmedRemovesAPickedPhotosCachedFile() {
        pickFromGallery(phoneImport())
        CameraScreens.awaitShown("PICK_0001.jpg")
        assertEquals(1, cached().size)
        ScreenReader.click("PICK_0001.jpg")
        CameraScreens.awaitShown("1 / 1  PICK_0001.jpg")
        ScreenReader.click("删除")
        CameraScreens.awaitShown("确定要删除这张照片吗？")
        ScreenReader.click("确认删除")
        assertEquals("1 张照片已删除", awaitToast("1 张"))
        assertEquals(emptyList<File>(), cached())
    }

    @Test
    fun fNoPrintMarksThePhoto() {
        // The grid's order follows the reads' times, so IMG_0001 can be the second page; with 自动跳转下一张 on (its default) the
        // mark then moves the large view on to the page before it. Off, the marked photo stays shown.
        app.getSharedPreferences("transfer_settings", android.content.Context.MODE_PRIVATE).edit().putBoolean("auto_next_photo", false).commit()
        openLarge(cardWith("IMG_0001.JPG", "IMG_0002.JPG"))
        ScreenReader.click("不打")
        assertEquals("已标记不打", awaitToast("已"))
        CameraScreens.awaitShown("禁止打印")
        CameraScreens.awaitShown("取消不打")
        val marks = File(app.filesDir, "photo_cache").listFiles().orEmpty().filter { it.name.endsWith(".meta.json") }
        assertTrue(marks.any { org.json.JSONObject(it.readText()).optBoolean("doNotPrint") })
    }

    @Test
    fun gExifShowsThePhotosTags() {
        openLarge(cardWith("IMG_0001.JPG", "IMG_0002.JPG"))
        ScreenReader.click("EXIF")
        CameraScreens.awaitShown("照片信息")
        CameraScreens.awaitShown("2025:01:01 12:00:01") // the JPEG's own capture time
    }

    /** Opens the camera card's first photo large: quick load, wait for the first cell, click it. */
    private fun openLarge(camera: PtpCameraStandIn): TransferActivity {
        val device = camera.plugIn(usb)
        val activity = open(Intent(app, TransferActivity::class.java).putExtra(UsbManager.EXTRA_DEVICE, device))
        CameraScreens.awaitShown("选择存储卡")
        ScreenReader.click("全选")
        ScreenReader.click("确定")
        CameraScreens.awaitShown("全量加载")
        ScreenReader.waitFor("the first read") { ScreenReader.texts().any { it.endsWith("(2张)") } && "折叠该小时" in ScreenReader.texts() }
        ScreenReader.idle(Duration.ofSeconds(1))
        ScreenReader.click("快速加载")
        // A cell is clickable before its thumbnail is decoded: its caption names the photo.
        CameraScreens.awaitShown("IMG_0001.JPG")
        ScreenReader.click("IMG_0001.JPG")
        // Right after the quick load the grid can still be placing its cells, and a click then opens the other
        // photo: back out with the large view's own 返回 and click again.
        if (runCatching { CameraScreens.awaitShown("/ 2  IMG_0002.JPG", 2) }.isSuccess) {
            ScreenReader.nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && "返回" in ScreenReader.textsOf(n) }
                .config[SemanticsActions.OnClick].action!!.invoke()
            ScreenReader.idle(Duration.ofSeconds(1))
            ScreenReader.click("IMG_0001.JPG")
        }
        CameraScreens.awaitShown("/ 2  IMG_0001.JPG")
        CameraScreens.awaitShown("64 × 48") // the photo's cached file read (its header only)
        // The keypad's hint is the bare name once the photo is current and no longer loading: its keys act from then on.
        ScreenReader.waitFor("the keypad's hint") { "IMG_0001" in ScreenReader.texts() }
        return activity
    }
}
