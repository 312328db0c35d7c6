package app.camera

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import app.camera.session.BaseCameraManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import stubs.ShadowPtpUsbRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class])
class UsbCameraSessionTest {
    private val camera = PtpCameraStandIn()

    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun cameraIsHandedToMtpAndTakenBackThenDisconnected() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val device = camera.plugIn(context.getSystemService(UsbManager::class.java)!!)
        val service = UsbCameraSession(context)
        val manager = object : BaseCameraManager(CameraBrand.CANON, device) {
            override suspend fun openPtpSessionAsync(): Boolean = true
            override suspend fun runtimeSubmit(): Boolean = true
            override fun createCommandSender() = error("not polled here")
            override fun getTransferTimeout() = 300L
            override suspend fun sendOpenCommand(storageId: Int): Any = emptyList<Long>()
            override suspend fun closeSessionAsync(): Any = emptyList<Int>()
        }
        // Open, endpoints, claim and PTP session, as the connect flow does them.
        val connection = service.openDevice(device)!!
        val endpoints = service.findEndpoints(device)!!
        assertTrue(service.claimInterfaceWithRetry(connection, endpoints.intf, device))
        assertTrue(manager.initializeTransport(connection, endpoints.endpointIn, endpoints.endpointOut, endpoints.endpointInterrupt))
        service.session = manager
        service.setConnection(connection)
        service.setDevice(device)
        assertTrue(service.setCameraInfo(device))
        assertTrue(camera.sessionOpen)

        service.pausePtpSession(manager)
        assertFalse(camera.sessionOpen)
        assertNull(service.connection)

        assertTrue(service.restorePtpSession(manager))
        assertTrue(camera.sessionOpen)
        assertNotNull(service.connection)
        assertEquals("Canon EOS R6", manager.deviceModel)

        service.disconnect(DisconnectReason.USER_REQUEST)!!.await()
        assertFalse(camera.sessionOpen)
        assertNull(service.session)
        assertEquals("未连接", service.cameraState.value)
        // The PTP owner slot is free again for the next connection.
        assertNull(UsbCameraSession.activeOwner.get())
    }

    @Test
    fun downloadedBytesGoIntoThePhotoCacheWithTheirRealSize() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val service = UsbCameraSession(context)
        val metadata = app.camera.cache.PhotoMetadata("DSC_0001.JPG", 1_700_000_000_000L, 0L, objectHandle = 7L, size = 5000L)
        var stored = false

        assertTrue(service.writeToCache(metadata, ByteArray(4096) { it.toByte() }) { stored = true })

        assertTrue(stored)
        val key = UsbCameraSession.describeFile(metadata)
        val cache = service.getDownloadRegistry()!!
        assertEquals(4096L, cache.getCachedFile(key)!!.length())
        assertEquals(4096L, cache.getMetadata(key)!!.size)
    }
}
