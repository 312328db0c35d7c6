package app.camera3

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PcConnectionMonitorTest {
    @Test
    fun threeFailuresWithNoSuccessTurnOffline_aSuccessTurnsOnline() {
        val monitor = PcConnectionMonitor("127.0.0.1")
        monitor.onProbeSucceeded(12L)
        assertTrue(monitor.state.value.isConnected)
        // A success less than 15 s ago keeps the PC online however many probes fail.
        repeat(5) { monitor.onProbeFailed("refused", 1L) }
        assertTrue(monitor.state.value.isConnected)

        val never = PcConnectionMonitor("127.0.0.1")
        never.onProbeFailed("refused", 0L)
        never.onProbeFailed("refused", 0L)
        assertFalse(never.state.value.isConnected)
        never.onProbeFailed("refused", 0L)
        assertFalse(never.state.value.isConnected)
        never.onProbeSucceeded(0L)
        assertTrue(never.state.value.isConnected)
        assertTrue(never.state.value.latencyMs == 1L)
    }
}
