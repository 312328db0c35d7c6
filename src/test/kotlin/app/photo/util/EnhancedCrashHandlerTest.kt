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
    fun savedCrashReportIsUploadedAtTheNextStartAndOnlyOnce() = runBlocking {
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        EnhancedCrashHandler(app).uncaughtException(Thread.currentThread(), IllegalStateException("boom at checkout"))

        val before = server.logUploads.size
        EnhancedCrashHandler(app).uploadPendingReports()
        val upload = server.logUploads.last()
        assertEquals(before + 1, server.logUploads.size)
        assertEquals(PhotoUtils.getDeviceId(app), upload.fields["username"])
        val report = String(upload.zipEntries.values.single())
        assertTrue(report, report.contains("IllegalStateException: boom at checkout"))

        EnhancedCrashHandler(app).uploadPendingReports()
        assertEquals(before + 1, server.logUploads.size)
    }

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
    }
}
