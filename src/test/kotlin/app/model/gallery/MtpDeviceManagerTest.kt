package app.model.gallery

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import app.camera.CameraBrand
import app.camera.UsbCameraSession
import app.camera.session.BaseCameraManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class MtpDeviceManagerTest {
    private val camera = PtpCameraStandIn()

    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun cardImportListsAndReadsTheCamerasPhotosThroughTheLentSession() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        camera.addFile(0x00010001, "IMG_0001.JPG", jpeg)
        camera.addFile(0x00010001, "IMG_0002.JPG", jpeg + jpeg)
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
        val connection = service.openDevice(device)!!
        val endpoints = service.findEndpoints(device)!!
        assertTrue(service.claimInterfaceWithRetry(connection, endpoints.intf, device))
        assertTrue(manager.initializeTransport(connection, endpoints.endpointIn, endpoints.endpointOut, endpoints.endpointInterrupt))
        assertTrue(manager.openPtpSession())

        val importJob = Job()
        val binding = DevicePredicate(device, importJob, manager) {}
        val mtp = MtpDeviceManager(context)
        val photos = mtp.scanPhotos(binding)

        assertEquals(listOf("IMG_0001.JPG", "IMG_0002.JPG"), photos.map { it.filename }.sorted())
        val second = photos.first { it.filename == "IMG_0002.JPG" }
        assertArrayEquals(jpeg + jpeg, mtp.readOriginal(second))
        // The thumbnails load in one batch here; progress counts every photo, loaded or not.
        val progress = mutableListOf<Pair<Int, Int>>()
        val thumbnails = mtp.loadAllObjects(photos) { loaded, total -> progress += loaded to total }
        assertEquals(listOf(1 to 2, 2 to 2), progress)
        assertTrue(photos.map { it.objectHandle.toInt() }.containsAll(thumbnails.keys))
        assertTrue(binding.test())
        importJob.cancel()
        assertTrue(!binding.test())
        assertTrue(mtp.reset())
        service.disconnect(app.camera.DisconnectReason.USER_REQUEST)?.await()
        Unit
    }
}
