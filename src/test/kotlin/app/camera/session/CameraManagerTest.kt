package app.camera.session

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import app.camera.CameraBrand
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import stubs.ShadowPtpUsbRequest
import usb.transport.ReceiveProfile

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class])
class CameraManagerTest {
    private val camera = PtpCameraStandIn()

    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun sessionOpensAgainstTheCameraReadsItsModelAndClosesOnDisconnect() = runBlocking {
        val usb = ApplicationProvider.getApplicationContext<Context>().getSystemService(UsbManager::class.java)!!
        val device = camera.plugIn(usb)
        val intf = device.getInterface(0)
        val manager = object : BaseCameraManager(CameraBrand.CANON, device) {
            var initialised = false
            override suspend fun openPtpSessionAsync(): Boolean { initialised = true; return true }
            override fun createCommandSender() = error("not polled here")
            override fun getTransferTimeout() = 300L
            override suspend fun sendOpenCommand(storageId: Int): Any = emptyList<Long>()
            override suspend fun closeSessionAsync(): Any = emptyList<Int>()
        }

        assertTrue(manager.initializeTransport(usb.openDevice(device), intf.getEndpoint(0), intf.getEndpoint(1), intf.getEndpoint(2)))

        assertTrue(camera.sessionOpen)
        assertTrue(manager.initialised)
        assertEquals("Canon EOS R6", manager.deviceModel)
        assertEquals("1.0.0", manager.firmwareVersion)
        assertEquals(listOf(0x1002, 0x1001), camera.received.take(2))
        manager.disconnect()
        assertFalse(camera.sessionOpen)
    }

    @Test
    fun canonReceiveProfileReadsTheDeviceInfoThroughQueuedRequests() = runBlocking {
        val usb = ApplicationProvider.getApplicationContext<Context>().getSystemService(UsbManager::class.java)!!
        val device = camera.plugIn(usb)
        val intf = device.getInterface(0)
        val manager = object : BaseCameraManager(CameraBrand.CANON, device) {
            override fun getReceiveProfile() = ReceiveProfile.CANON_COMPETITOR
            override suspend fun openPtpSessionAsync(): Boolean = true
            override fun createCommandSender() = error("not polled here")
            override fun getTransferTimeout() = 300L
            override suspend fun sendOpenCommand(storageId: Int): Any = emptyList<Long>()
            override suspend fun closeSessionAsync(): Any = emptyList<Int>()
        }

        assertTrue(manager.initializeTransport(usb.openDevice(device), intf.getEndpoint(0), intf.getEndpoint(1), intf.getEndpoint(2)))

        assertEquals("Canon EOS R6", manager.deviceModel)
        manager.disconnect()
    }

    @Test
    fun aBrandThatOpensInItsBootstrapIsNotAnsweredSessionAlreadyOpen() = runBlocking {
        val usb = ApplicationProvider.getApplicationContext<Context>().getSystemService(UsbManager::class.java)!!
        val device = camera.plugIn(usb)
        val intf = device.getInterface(0)
        val manager = object : CameraManager(CameraBrand.CANON, device) {
            var openResponse = 0
            override suspend fun openPtpSession(): Boolean = true
            override suspend fun bootstrapSession(): Boolean {
                openResponse = transport.transaction(0x1002, intArrayOf(1), expectData = false).responseCode
                return openResponse == 0x2001
            }
            override fun createCommandSender() = error("not polled here")
            override fun getTransferTimeout() = 300L
            override suspend fun sendOpenCommand(storageId: Int): Any = emptyList<Long>()
            override suspend fun closeSessionAsync(): Any = emptyList<Int>()
        }

        assertTrue(manager.initializeTransport(usb.openDevice(device), intf.getEndpoint(0), intf.getEndpoint(1), intf.getEndpoint(2)))
        assertEquals(0x2001, manager.openResponse)
        manager.disconnect()
    }
}
