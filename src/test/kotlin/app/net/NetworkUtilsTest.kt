package app.net

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The quick-connect probe: a PC counts as there only while its port accepts. */
class NetworkUtilsTest {
    @Test
    fun probeSeesAnOpenPortAndNotAClosedOne() {
        val pc = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val port = pc.localPort
        assertTrue(NetworkUtils.isPortReachable("127.0.0.1", port))
        pc.close()
        assertFalse(NetworkUtils.isPortReachable("127.0.0.1", port))
    }
}
