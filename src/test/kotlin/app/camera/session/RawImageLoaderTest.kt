package app.camera.session

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import app.camera.CandidateFilter
import app.camera.UsbCameraSession
import kotlin.jvm.internal.Ref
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
class RawImageLoaderTest {
    private val camera = PtpCameraStandIn(0x04DA, 0x2382, "Panasonic", "DC-S5M2", 0x1C)

    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun aRamCaptureOfTheOpenSessionIsDownloadedAndRecheckedButNotOneOfAStaleSession() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val usb = context.getSystemService(UsbManager::class.java)!!
        val device = camera.plugIn(usb)
        val intf = device.getInterface(0)
        val lumix = LumixCameraSession(device, { _, _ -> null }, LumixStateStore(context), context.cacheDir, { _, _ -> }, {})
        assertTrue(lumix.initializeTransport(usb.openDevice(device), intf.getEndpoint(0), intf.getEndpoint(1), intf.getEndpoint(2)))
        lumix.vendorSession = true
        val service = UsbCameraSession(context).apply { session = lumix }
        val jpeg = byteArrayOf(-1, -40, 1, 2, 3, -1, -39)
        val handle = camera.addFile(0x00010001, "P1000001.JPG", jpeg).toLong()

        val read = RawImageLoader(lumix, handle, CandidateFilter(service, lumix, lumix.generation, Ref.ObjectRef())).load()
        assertArrayEquals(jpeg, read.bytes)
        assertEquals("P1000001.JPG", read.after?.filename)

        val stale = RawImageLoader(lumix, handle, CandidateFilter(service, lumix, lumix.generation - 1, Ref.ObjectRef())).load()
        assertEquals("P1000001.JPG", stale.before?.filename)
        assertNull(stale.bytes)
        lumix.disconnect()
    }
}
