package app.camera

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import app.camera.event.CaptureEvent
import app.camera.session.SonyCameraManager
import app.channel.EventType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import stubs.ShadowPtpUsbRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class])
class CameraEventCollectorTest {
    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun aManagersEventIsKeptForTheDisconnectSnapshotButOneOfAnotherGenerationIsDropped() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val device = PtpCameraStandIn(0x054C, 0x0C34, "Sony", "ILCE-7M4").plugIn(context.getSystemService(UsbManager::class.java)!!)
        val manager = SonyCameraManager(device)
        val service = UsbCameraSession(context).apply { session = manager; setDevice(device) }
        val callbacks = ManagerCallbacks(service, manager, device, 1)

        callbacks.emit(CaptureEvent(EventType.OBJECT_ADDED, 0x4002, handle = 7L))
        callbacks.emit(CaptureEvent(EventType.OBJECT_ADDED, 0x4002, handle = 8L, generation = 2L))

        val last = service.snapshot().lastCameraEvent!!
        assertEquals(7L, last.objectHandle)
        assertEquals(manager.generation, last.connectionGeneration)
    }
}
