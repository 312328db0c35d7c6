package usb.transport

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowPtpUsbDeviceConnection::class])
class UsbTransportLayerTest {
    private val camera = PtpCameraStandIn()
    private lateinit var layer: UsbTransportLayer

    @Before
    fun attach() {
        ShadowPtpUsbDeviceConnection.camera = camera
        val connection = ReflectionHelpers.callConstructor(
            UsbDeviceConnection::class.java, ReflectionHelpers.ClassParameter.from(UsbDevice::class.java, null)
        )
        layer = UsbTransportLayer(
            connection, UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0), UsbEndpoint(0x83, 3, 64, 10),
            dualEndpoint = true, sharedEndpoint = false, receiveProfile = ReceiveProfile.DEFAULT
        )
    }

    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun dataPhaseSpanningManyReadsIsJoinedAndFollowedByItsResponse() = runBlocking {
        val file = Random(1).nextBytes(700_000)
        assertEquals(0x2001, layer.transaction(0x1002, intArrayOf(1), expectData = false).responseCode)
        val handle = camera.addFile(0x00010001, "IMG_0001.JPG", file)

        val result = layer.transaction(0x1009, intArrayOf(handle), expectData = true)

        assertEquals(0x2001, result.responseCode)
        assertArrayEquals(file, result.data)
        // The next transaction still lines up with its own containers.
        assertEquals(0x2001, layer.transaction(0x1003, expectData = false).responseCode)
        assertFalse(camera.sessionOpen)
    }

    @Test
    fun shortReadIsAResponseFailure() = runBlocking {
        camera.cutNextRead = 8
        val result = layer.transaction(0x1002, intArrayOf(1), expectData = false)
        assertEquals(65523, result.responseCode)
        assertFalse(result.isOk)
    }

    @Test
    fun badResponseCodeIsReturnedWithoutData() = runBlocking {
        layer.transaction(0x1002, intArrayOf(1), expectData = false)
        val result = layer.transaction(0x1008, intArrayOf(42), expectData = true)
        assertEquals(0x2009, result.responseCode)
        assertFalse(result.isOk)
        assertTrue(camera.received.containsAll(listOf(0x1002, 0x1008)))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowPtpUsbDeviceConnection::class])
class UsbTransportDeathTest {
    @Test
    fun pluggedCameraTalksAndAPulledCableKillsTheTransport() = runBlocking {
        val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        val usb = context.getSystemService(android.hardware.usb.UsbManager::class.java)!!
        val camera = PtpCameraStandIn()
        val device = camera.plugIn(usb)
        assertTrue("listed", usb.deviceList.values.contains(device))
        assertTrue("permission", usb.hasPermission(device))
        val intf = device.getInterface(0)
        val layer = UsbTransportLayer(
            usb.openDevice(device), intf.getEndpoint(0), intf.getEndpoint(1), intf.getEndpoint(2),
            dualEndpoint = true, sharedEndpoint = false, receiveProfile = ReceiveProfile.DEFAULT
        )
        var deathReason: String? = null
        layer.onTransportDead = { deathReason = it }
        val info = layer.transaction(0x1001, expectData = true)
        assertEquals(0x2001, info.responseCode)
        val model = camera.model.toByteArray(Charsets.UTF_16LE)
        assertTrue("model", info.data!!.toList().windowed(model.size).any { it == model.toList() })

        camera.unplug(usb, device)
        repeat(3) { layer.transaction(0x1004, expectData = true) }

        assertTrue("dead", layer.isDead())
        assertTrue("reason", deathReason != null)
    }
}
