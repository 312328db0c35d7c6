package app.camera3

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.example.paimalink.models.SupportType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import retrofit2.Response
import stubs.AndroidKeyStoreStandIn
import stubs.BindingEndpoints
import stubs.CloudServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceReportManagerTest {
    private val server = CloudServer.shared()

    @Test
    fun periodicReportSendsThePhoneAndThePendingCameraAndMarksItReported() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val recorder = CameraFeatureRecorder.getInstance(context)
        recorder.recordCameraFeatures("ILCE-7M4", "ILCE-7M4", "Sony", "2.01", supportFtp = SupportType.YES)
        val phonesBefore = server.phoneReports.size

        // As MainActivity starts it; the loop runs until its job is cancelled.
        val job = launch { DeviceReportManager(context, 0).startPeriodicReport() }
        withTimeout(10_000) { while (recorder.getPendingRecords().isNotEmpty()) delay(20) }
        job.cancel()

        assertTrue(server.phoneReports.size > phonesBefore)
        val phone = server.phoneReports.last()
        assertEquals(Build.MODEL, phone["model_code"].asString)
        assertEquals(Build.BRAND, phone["model_brand"].asString)
        val camera = server.cameraReports.last()
        assertEquals("ILCE-7M4", camera["model_code"].asString)
        assertEquals("Sony", camera["model_brand"].asString)
        assertEquals("2.01", camera["firmware_version"].asString)
        assertEquals("yes", camera["support_ftp"].asString)
        assertTrue(recorder.loadRecords().getValue("Sony_ILCE-7M4").reported)
    }

    @Test
    fun aRefusedTokenClearsTheBindingAndTheNextCallIsNotMade() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val manager = BindingManager(ApplicationProvider.getApplicationContext())
        assertTrue(manager.confirmBinding(BindingEndpoints.shared().newCode("dave")) is app.photo.util.DataSuccess<*>)
        val guard = DeviceReportManager(manager)

        val refused = guard.retryWithRefresh { token ->
            val request = Request.Builder().url("http://127.0.0.1/").header("Phone-Access-Token", token).build()
            Response.error<Unit>("".toResponseBody(), okhttp3.Response.Builder()
                .request(request).protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").build())
        }
        assertEquals(401, (refused as DoneResult).response.code())
        assertEquals(null, manager.credentialStateView.value)

        var called = false
        assertSame(NotBoundResult, guard.retryWithRefresh { called = true; Response.success(Unit) })
        assertFalse(called)
    }
}
