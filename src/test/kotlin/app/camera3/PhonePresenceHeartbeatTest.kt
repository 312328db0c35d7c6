package app.camera3

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.LanPcServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhonePresenceHeartbeatTest {
    private fun waitFor(seconds: Int, what: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!what() && System.currentTimeMillis() < until) Thread.sleep(50)
        return what()
    }

    @Test
    fun pcGoesOfflineWhenItStopsAndOnlineWhenItComesBack() {
        val pc = LanPcServer().start()
        val monitor = PcConnectionMonitor("127.0.0.1")
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { PhonePresenceHeartbeat(ApplicationProvider.getApplicationContext(), "127.0.0.1", monitor).runHeartbeatLoop() }
        try {
            assertTrue(waitFor(5) { monitor.state.value.isConnected })
            val beat = pc.heartbeats.first()
            assertTrue((beat["device_id"] as String).isNotEmpty())
            assertEquals(0.0, beat["latency_ms"])

            pc.stop()
            assertTrue(waitFor(30) { !monitor.state.value.isConnected })
            pc.start()
            assertTrue(waitFor(10) { monitor.state.value.isConnected })
        } finally {
            scope.cancel()
            pc.stop()
        }
    }
}
