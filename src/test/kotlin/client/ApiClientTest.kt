package client

import android.app.Application
import android.os.Build
import app.photo.util.DataSuccess
import com.example.paimalink.models.SupportType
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
class ApiClientTest {
    private val server = CloudServer.shared()

    @Test
    fun phoneAndCameraReportsReachTheServer() = runBlocking {
        val phone = ApiClient.reportPhone()
        assertTrue(phone.toString(), phone is DataSuccess)
        val sent = server.phoneReports.last()
        assertEquals(Build.MODEL, sent["model_code"].asString)
        assertEquals(Build.BRAND, sent["model_brand"].asString)
        assertEquals(Build.VERSION.RELEASE, sent["os_version"].asString)

        val camera = ApiClient.reportCamera("Z 6II", "Z6II", "Nikon", "1.50", SupportType.YES, SupportType.NO, SupportType.NO)
        assertEquals("Nikon", (camera as DataSuccess).data.modelBrand)
        val report = server.cameraReports.last()
        assertEquals("Z6II", report["model_code"].asString)
        assertEquals("yes", report["support_ftp"].asString)
        assertEquals("no", report["support_read_tf_card"].asString)
    }
}
