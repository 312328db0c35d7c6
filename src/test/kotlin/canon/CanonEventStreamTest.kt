package canon

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import app.channel.CommandChannel
import app.channel.CommandChannel2
import camera.ptp.DataDirection
import camera.ptp.PtpTransactionSpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
class CanonEventStreamTest {
    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    @Test
    fun newShotComesBackFromThe9116EventPoll() = runBlocking {
        val camera = PtpCameraStandIn()
        ShadowPtpUsbDeviceConnection.camera = camera
        val connection = ReflectionHelpers.callConstructor(
            UsbDeviceConnection::class.java, ReflectionHelpers.ClassParameter.from(UsbDevice::class.java, null)
        )
        val layer = UsbTransportLayer(
            connection, UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0), null,
            dualEndpoint = true, sharedEndpoint = false, receiveProfile = ReceiveProfile.DEFAULT
        )
        val channel = CommandChannel(CommandChannel2(layer), true)
        channel.execute(PtpTransactionSpec(0x1002, intArrayOf(1), DataDirection.NONE))
        val handle = camera.addFile(0x00010001, "IMG_0002.JPG", ByteArray(1000) { it.toByte() })

        val poll = channel.execute(PtpTransactionSpec(0x9116)).commandResult.data!!
        val parsed = parseEvents(poll)

        assertFalse(parsed.malformed)
        assertTrue(parsed.records.contains(ObjectAdded(0xC181, handle.toLong())))
        // The next poll has nothing new.
        val again = parseEvents(channel.execute(PtpTransactionSpec(0x9116)).commandResult.data!!)
        assertEquals(0, again.records.count { it is ObjectAdded })
    }

    @Test
    fun truncatedRecordMarksTheStreamMalformedButKeepsEarlierEvents() {
        val stream = java.nio.ByteBuffer.allocate(12 + 8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putInt(12).putInt(0xC182).putInt(7).putInt(40).putInt(0xC181).array()
        val parsed = parseEvents(stream)
        assertTrue(parsed.malformed)
        assertEquals(listOf(ObjectRemoved(0xC182, 7L)), parsed.records)
    }
}
