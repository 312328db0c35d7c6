package com.example.paimalink

import android.content.Context
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import app.camera3.BindingAccountManager
import app.camera3.BindingManager
import app.photo.util.DataSuccess
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints
import stubs.GalleryEndpoints

/** The main screen's cloud button, with a bound phone, opens the cloud album of the account. */
@RunWith(RobolectricTestRunner::class)
class CloudAlbumTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun dropSingletons() {
        BindingManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BindingAccountManager.instance = null
    }

    // The screens' effects run on the main thread, as on a phone (a compose test rule would resume them on the network's threads).
    private fun waitFor(what: () -> Boolean) = ScreenReader.waitFor("the album's next state", 20_000, what)

    @Test
    fun albumListsDownloadsDeletesAndSendsTheGalleryToTheTransferScreen() {
        AndroidKeyStoreStandIn.install()
        val cloud = GalleryEndpoints.shared()
        assertTrue(runBlocking { BindingManager.getInstance(context).confirmBinding(BindingEndpoints.shared().newCode("ivy")) } is DataSuccess<*>)
        val gallery = cloud.addGallery("ivy", "毕业照")
        val first = cloud.addPhoto(gallery, "DSC_0001.JPG", byteArrayOf(1, 2, 3))
        cloud.addPhoto(gallery, "DSC_0002.JPG", byteArrayOf(4, 5))

        ScreenReader.freshUiDispatcher()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { "传输到云端" in ScreenReader.texts() }
        ScreenReader.click("传输到云端")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, started.component!!.className)

        val album = Robolectric.buildActivity(GalleryActivity::class.java, started).setup().get()
        waitFor { "毕业照 (2)" in ScreenReader.texts() }
        ScreenReader.click("毕业照 (2)")
        waitFor { "DSC_0001.JPG" in ScreenReader.texts() }
        ScreenReader.click("DSC_0001.JPG")
        ScreenReader.click("下载")
        val saved = File(File(album.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "cloud"), "DSC_0001.JPG")
        waitFor { saved.length() == first.bytes.size.toLong() }
        assertArrayEquals(first.bytes, saved.readBytes())

        ScreenReader.click("删除")
        waitFor { gallery.photos.size == 1 }
        assertEquals(listOf("DSC_0002.JPG"), gallery.photos.map { it.fileName })
        waitFor { "DSC_0001.JPG" !in ScreenReader.texts() }
        assertTrue(ScreenReader.texts().toString(), "DSC_0001.JPG" !in ScreenReader.texts())

        ScreenReader.click("上传")
        val transfer = shadowOf(album).nextStartedActivity
        assertEquals(TransferActivity::class.java.name, transfer.component!!.className)
        assertEquals("cloud", transfer.getStringExtra("TRANSFER_DEST"))
        assertEquals(gallery.id, transfer.getStringExtra("CLOUD_GALLERY_ID"))
        album.finish()
        main.finish()
    }
}
