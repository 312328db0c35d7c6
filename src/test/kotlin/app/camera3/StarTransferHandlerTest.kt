package app.camera3

import android.content.Context
import androidx.lifecycle.StarTransferDependencies
import androidx.test.core.app.ApplicationProvider
import app.camera.UsbCameraSession
import app.camera.cache.GridPhotoItem
import app.camera.cache.PhotoMetadata
import app.camera.cache.cacheKey
import app.transfer3.PhotoCacheManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.LanPcServer

/** The star-rating transfer: a camera rating raised from 0 sends the photo to the PC with one copy. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StarTransferHandlerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("transfer_settings", Context.MODE_PRIVATE)
    private val cache = PhotoCacheManager(app)
    private val ratings = ConcurrentHashMap<String, Int>()
    private val pc = LanPcServer().start()
    private val queue = ImportLockToken.getOrCreate {
        UploadQueueManager(app, Dispatchers.IO, CoroutineScope(Dispatchers.IO), "upload_queue", PhotoUploadManager(app, "127.0.0.1"), null)
    }
    private val photo = GridPhotoItem(7L, "IMG_0042.JPG", rating = 0, captureDate = 1_700_000_000_000L)

    @After
    fun stopPc() = pc.stop()

    private fun rate(stars: Int): String? = runBlocking {
        StarTransferHandler(StarTransferDependencies(prefs, UsbCameraSession(app), cache, queue, ratings), stars, photo).handle()
    }

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < until) Thread.sleep(50)
    }

    @Test
    fun aRatingRaisedFromZeroSendsThePhotoOnce_whileTheSwitchIsOn() {
        val jpeg = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        cache.writeFullImage(photo.cacheKey(), jpeg) { PhotoMetadata(photo.filename, photo.captureDate, 0L) }

        assertNull(rate(3)) // star transfer off: nothing is sent
        prefs.edit().putBoolean("star_transfer_enabled", true).commit()
        assertNull(rate(0)) // 3 -> 0
        assertEquals("标星照片已加入传输队列（1张）", rate(4)) // 0 -> 4
        assertNull(rate(5)) // 4 -> 5: already starred
        waitFor { pc.photos.isNotEmpty() }
        Thread.sleep(500)
        assertEquals(LanPcServer.Photo("IMG_0042_____01.jpg", 1, jpeg).fileName, pc.photos.single().fileName)
        assertEquals(1, pc.photos.single().copies)
        assertTrue(pc.photos.single().bytes.contentEquals(jpeg))
        assertEquals(4, cache.getMetadata(photo.cacheKey())!!.rating)
    }
}
