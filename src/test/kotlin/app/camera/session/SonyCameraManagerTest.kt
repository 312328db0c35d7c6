package app.camera.session

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import app.camera.sony.BufferStatus
import app.camera.sony.ConnectMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class SonyCameraManagerTest {
    private val camera = PtpCameraStandIn(vendorId = 0x054C, productId = 0x0C34, manufacturer = "Sony", model = "ILCE-7M4")

    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun aShotInTheSonyBufferIsSeenByThePollAndReadThroughTheBufferHandle() = runBlocking {
        val usb = ApplicationProvider.getApplicationContext<Context>().getSystemService(UsbManager::class.java)!!
        val device = camera.plugIn(usb)
        val intf = device.getInterface(0)
        val manager = SonyCameraManager(device)

        assertTrue(manager.initializeTransport(usb.openDevice(device), intf.getEndpoint(0), intf.getEndpoint(1), intf.getEndpoint(2)))
        assertEquals(ConnectMode.PTP, manager.resolvedConnectMode)
        assertTrue(manager.getTransportStats().ready)
        assertEquals(BufferStatus.NO_PHOTO, manager.pollBuffer())

        val jpeg = byteArrayOf(-1, -40, 1, 2, 3, -1, -39)
        camera.shootToBuffer("DSC00001.JPG", jpeg)
        assertEquals(BufferStatus.HAS_PHOTO, manager.pollBuffer())
        val shot = manager.probeBuffer()!!
        assertEquals("DSC00001.JPG", shot.filename)
        assertEquals(jpeg.size.toLong(), shot.size)
        assertArrayEquals(jpeg, manager.downloadPhotoWithRetry(SonyCameraManager.BUFFER_HANDLE, shot.size))
        assertNull(manager.probeBuffer())
        manager.disconnect()
    }
}
