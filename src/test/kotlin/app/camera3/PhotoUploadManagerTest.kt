package app.camera3

import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.LanPcServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhotoUploadManagerTest {
    private val jpeg = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    private fun upload(manager: PhotoUploadManager) = runBlocking {
        var done = 0
        manager.compressAndUpload(jpeg, "IMG_0001_____02", "02", "IMG_0001.JPG", 10, null, 0L, null,
            null, { done++ }, "3f0e7a9c-8a51-4a52-9d1b-2f8a3c4d5e6f", null).also { if (it.success) assertEquals(1, done) }
    }

    @Test
    fun photoWithTwoCopiesReachesThePc_andIsRecorded() {
        val pc = LanPcServer().start()
        try {
            val manager = PhotoUploadManager(ApplicationProvider.getApplicationContext(), "127.0.0.1")
            assertTrue(upload(manager).success)
            val got = pc.photos.single()
            assertEquals(2, got.copies)
            assertArrayEquals(jpeg, got.bytes)
            val record = manager.loadRecords().values.single()
            assertEquals(UploadStatus.UPLOADED to "02", record.status to record.markNumber)
        } finally {
            pc.stop()
        }
    }

    @Test
    fun noPcListening_failsAndIsRecordedFailed() {
        val manager = PhotoUploadManager(ApplicationProvider.getApplicationContext(), "127.0.0.1")
        val result = upload(manager)
        assertFalse(result.success)
        assertEquals(UploadStatus.FAILED, manager.loadRecords().values.single().status)
    }
}
