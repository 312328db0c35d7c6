package transfer

import app.camera.cache.GridPhotoItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // MyApplication isn't in the build yet
class PhotoSortSuspendActionTest {
    private val shotEarlyDownloadedLate = GridPhotoItem(1, "A.JPG", captureDate = 1_000, downloadTime = 9_000)
    private val shotLateDownloadedEarly = GridPhotoItem(2, "B.JPG", captureDate = 5_000, downloadTime = 2_000)
    private val noCaptureTime = GridPhotoItem(3, "C.JPG", captureDate = 0, downloadTime = 3_000)
    private val photos = listOf(shotEarlyDownloadedLate, shotLateDownloadedEarly, noCaptureTime)

    @Test
    fun captureTimeOrderPutsNewestShotFirstAndFallsBackToDownloadTime() {
        assertEquals(listOf("B.JPG", "C.JPG", "A.JPG"), PhotoSortSuspendAction().sort(photos, true).map { it.filename })
    }

    @Test
    fun downloadTimeOrderPutsNewestDownloadFirst() {
        assertEquals(listOf("A.JPG", "C.JPG", "B.JPG"), PhotoSortSuspendAction().sort(photos, false).map { it.filename })
    }
}
