package app.photo.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.CloudServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnhancedCrashHandlerTest {
    private val server = CloudServer.shared()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun refusedUploadStaysQueuedUntilTheServerTakesIt() = runBlocking {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        EnhancedCrashHandler(app).uncaughtException(Thread.currentThread(), RuntimeException("second crash"))
        server.logUploadStatus = 503
        val before = server.logUploads.size
        EnhancedCrashHandler(app).uploadPendingReports()
        assertEquals(before, server.logUploads.size)

        server.logUploadStatus = 200
        EnhancedCrashHandler(app).uploadPendingReports()
        assertTrue(String(server.logUploads.last().zipEntries.values.single()).contains("second crash"))
        // Taken once: the next start sends it no more.
        EnhancedCrashHandler(app).uploadPendingReports()
        assertEquals(before + 1, server.logUploads.size)
    }
}
