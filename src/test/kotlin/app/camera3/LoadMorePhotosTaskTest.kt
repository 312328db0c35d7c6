package app.camera3

import android.content.Context
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import app.camera.CameraBrand
import app.camera.UsbCameraSession
import app.camera.session.BaseCameraManager
import app.transfer3.PhotoCacheManager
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

/** "Load more" over the handles cached at the first read: the next page of grid items, read off the camera. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowPtpUsbDeviceConnection::class, ShadowPtpUsbRequest::class])
class LoadMorePhotosTaskTest {
    private val camera = PtpCameraStandIn()

    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun aPageWithoutReadablePhotosIsSkipped_andTheNextPageIsLoaded() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val usb = context.getSystemService(UsbManager::class.java)!!
        val device = camera.plugIn(usb)
        val intf = device.getInterface(0)
        val manager = object : BaseCameraManager(CameraBrand.CANON, device) {
            override suspend fun openPtpSessionAsync(): Boolean = true
            override fun createCommandSender() = error("not polled here")
            override fun getTransferTimeout() = 300L
            override suspend fun sendOpenCommand(storageId: Int): Any = emptyList<Long>()
            override suspend fun closeSessionAsync(): Any = emptyList<Int>()
        }
        assertTrue(manager.initializeTransport(usb.openDevice(device), intf.getEndpoint(0), intf.getEndpoint(1), intf.getEndpoint(2)))
        val service = UsbCameraSession(context).also { it.session = manager }
        val storage = 0x00010001
        // Page 1 (30 handles) holds only objects gone from the card; page 2 the two photos still there.
        val handles = (1..30).map { 9000 + it } +
            listOf(camera.addFile(storage, "IMG_0031.JPG", ByteArray(10)), camera.addFile(storage, "IMG_0032.JPG", ByteArray(10)))
        val useCase = StorageLoadingUseCase(context, service, PhotoCacheManager(context))

        val result = CachedHandleLoadStart(useCase, mapOf(storage to handles), 1, storage, this).load() as StorageLoadResult

        assertEquals(LoadErrorType.SUCCESS, result.status)
        assertEquals(listOf("IMG_0031.JPG", "IMG_0032.JPG"), result.photos.map { it.filename })
        assertEquals(2, result.page)
        assertFalse(result.hasMorePhotos)
        assertEquals(30, useCase.handleFailures)
        manager.disconnect()
    }
}
