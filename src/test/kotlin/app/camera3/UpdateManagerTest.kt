package app.camera3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.paimalink.util.FileLogger
import app.download.UpdateReady
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.UpdateServer

// The plain Application hosts this test: only the update manager runs.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var manager: UpdateManager
    private lateinit var server: UpdateServer

    @Before
    fun setUp() {
        stubs.CloudServer.shared() // the cloud client is built once: point it here first
        FileLogger.initialize(context) // MyApplication does this at start
        manager = UpdateManager(context)
        // The stand-in listens where the asset's versionCheckUrl points (127.0.0.1).
        val checkUrl = URI(manager.currentConfig!!.versionCheckUrl)
        assertEquals("127.0.0.1", checkUrl.host)
        server = UpdateServer(checkUrl.port, checkUrl.path)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun sameVersionIsNoUpdate() = runBlocking {
        server.versionCode = manager.currentConfig!!.versionCode
        assertFalse(manager.checkForUpdate() is UpdateReady)
    }
}
