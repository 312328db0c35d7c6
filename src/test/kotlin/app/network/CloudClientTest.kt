package app.network

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.CloudServer

// The log-upload job (CoroutineTasks.uploadLogs) can't come into the build yet; these start from the
// nearest piece that does: the cloud client NetworkHolder builds. The reports are DeviceReportManagerTest's.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudClientTest {
    private val server = CloudServer.shared()

    @Test
    fun logArchiveReachesTheServerWithItsFiles() = runBlocking {
        server.logUploadStatus = 200
        val response = upload()
        assertTrue(response.isSuccessful)
        val received = server.logUploads.last()
        assertEquals("alice", received.fields["username"])
        assertEquals("2026-12-15 line\n", String(received.zipEntries["logs/paimalink_2026-12-15.log"]!!))
        assertEquals(setOf("logs/paimalink_2026-12-15.log", "README.txt"), received.zipEntries.keys)
    }

    @Test
    fun refusedLogUploadIsAnError() = runBlocking {
        server.logUploadStatus = 503
        val before = server.logUploads.size
        val response = upload()
        server.logUploadStatus = 200
        assertFalse(response.isSuccessful)
        assertEquals(503, response.code())
        assertEquals(before, server.logUploads.size)
    }

    private suspend fun upload() = NetworkHolder.deviceApi().uploadLog(
        "alice".toRequestBody(), "Android 15".toRequestBody(), "1.0.0".toRequestBody(),
        MultipartBody.Part.createFormData("file", "alice_2026-12-15_logs.zip", zip().toRequestBody("application/zip".toMediaType()))
    )

    private fun zip(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("logs/paimalink_2026-12-15.log")); z.write("2026-12-15 line\n".toByteArray()); z.closeEntry()
            z.putNextEntry(ZipEntry("README.txt")); z.write("日志上传信息\n".toByteArray()); z.closeEntry()
        }
    }.toByteArray()
}
