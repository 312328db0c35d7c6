package app.channel

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import camera.ptp.Access
import camera.ptp.Action
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.ProtocolError
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import camera.ptp.TransportError
import canon.PtpDeviceInfoParser
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import usb.transport.ReceiveProfile
import usb.transport.UsbTransportLayer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowPtpUsbDeviceConnection::class])
class CommandChannelTest {
    private val camera = PtpCameraStandIn(storageIds = listOf(0x00010001, 0x00020001))
    private lateinit var queue: CommandChannel2
    private lateinit var channel: CommandChannel

    @Before
    fun attach() {
        ShadowPtpUsbDeviceConnection.camera = camera
        val connection = ReflectionHelpers.callConstructor(
            UsbDeviceConnection::class.java, ReflectionHelpers.ClassParameter.from(UsbDevice::class.java, null)
        )
        val layer = UsbTransportLayer(
            connection, UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0), null,
            dualEndpoint = true, sharedEndpoint = false, receiveProfile = ReceiveProfile.DEFAULT
        )
        queue = CommandChannel2(layer)
        channel = CommandChannel(queue, true)
        runBlocking { channel.execute(PtpTransactionSpec(0x1002, intArrayOf(1), DataDirection.NONE)) }
    }

    @After
    fun detach() {
        queue.stop()
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun queuedActionListsTheCameraStorages() = runBlocking {
        queue.start()
        val ids = queue.runAction(object : Action {
            override val name = "ListStorages"
            override val priority = Priority.NORMAL
            override suspend fun execute(channel: CommandChannel): Any? {
                val data = (channel.execute(PtpTransactionSpec(0x1004)) as Success).commandResult.data!!
                val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                return List(bb.int) { bb.int }
            }
        })
        assertEquals(listOf(0x00010001, 0x00020001), ids)
    }

    @Test
    fun deviceBusyIsRetriedWhenTheSpecAsks() = runBlocking {
        camera.failNextWith = 0x2019
        val result = channel.execute(PtpTransactionSpec(0x1004, retryPolicy = Access.DEVICE_BUSY))
        assertTrue(result is Success)
        assertEquals(listOf(0x1002, 0x1004, 0x1004), camera.received)
    }

    @Test
    fun badResponseIsAProtocolErrorAndALostCameraATransportError() = runBlocking {
        val bad = channel.execute(PtpTransactionSpec(0x1008, intArrayOf(77)))
        assertTrue(bad is ProtocolError)
        assertEquals(0x2009, bad.commandResult.responseCode)

        ShadowPtpUsbDeviceConnection.camera = null
        val lost = channel.execute(PtpTransactionSpec(0x1004))
        assertTrue(lost is TransportError)
        assertEquals(65521, lost.commandResult.responseCode)
    }

    @Test
    fun secondStorageIsDescribedForTheStoragePicker() = runBlocking {
        val data = (channel.execute(PtpTransactionSpec(0x1005, intArrayOf(0x00020001))) as Success).commandResult.data!!
        val info = PtpDeviceInfoParser.parse(data, 0x00020001)!!
        assertEquals("SD2", info.description)
        assertEquals("SD卡", info.getDisplayName())
        assertEquals(32L shl 30, info.maxCapacity)
    }
}
