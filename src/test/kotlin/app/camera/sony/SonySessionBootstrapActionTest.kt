package app.camera.sony

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import app.channel.CommandChannel
import app.channel.CommandChannel2
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
class SonySessionBootstrapActionTest {
    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    private fun channelTo(camera: PtpCameraStandIn): CommandChannel {
        ShadowPtpUsbDeviceConnection.camera = camera
        val connection = ReflectionHelpers.callConstructor(
            UsbDeviceConnection::class.java, ReflectionHelpers.ClassParameter.from(UsbDevice::class.java, null)
        )
        val layer = UsbTransportLayer(
            connection, UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0), null,
            dualEndpoint = true, sharedEndpoint = false, receiveProfile = ReceiveProfile.DEFAULT
        )
        return CommandChannel(CommandChannel2(layer), true)
    }

    @Test
    fun sonyInMtpModeOpensTheSessionAndListsStoragesAndHandles() = runBlocking {
        val camera = PtpCameraStandIn(vendorId = 0x054C, productId = 0x0C03, manufacturer = "Sony", model = "ILCE-7M4")
        val handle = camera.addFile(0x00010001, "DSC00001.JPG", ByteArray(100))

        val result = SonySessionBootstrapAction(0x0C03).execute(channelTo(camera)) as SonySessionBootstrapResult

        assertEquals(ConnectMode.MTP, result.connectMode)
        assertEquals(UsbPersonality.STANDARD_MTP, result.usbPersonality.personality)
        assertEquals(PersonalityEvidence.VERIFIED_IDENTITY, result.usbPersonality.source)
        assertTrue(camera.sessionOpen)
        assertEquals(listOf(0x00010001), result.storageIds)
        // The storage's every object (parent 0): the card's DCIM and 100SONY folders, then the photo inside them.
        assertEquals(mapOf(0x00010001 to listOf(0x00100000L, 0x00100001L, handle.toLong())), result.handlesByStorage)
    }

    @Test
    fun pcRemoteIdentityOnACameraWithoutTheSdioOperationsIsAConflict() = runBlocking {
        val camera = PtpCameraStandIn(vendorId = 0x054C, productId = 0x0C34, manufacturer = "Sony", model = "ILCE-7M4")
        try {
            SonySessionBootstrapAction(0x0C34).execute(channelTo(camera))
            fail("bootstrap should stop")
        } catch (e: BootstrapException) {
            assertEquals("resolve_usb_personality_conflict", e.stage)
            assertEquals("REMOTE_CONTROL", e.diagnostics["identity"])
            assertEquals("STANDARD_MTP", e.diagnostics["fingerprint"])
        }
        // It stops before any session is opened.
        assertFalse(camera.sessionOpen)
    }

    @Test
    fun extendedDeviceInfoSortsItsCodesAndATruncatedListFails() {
        val le = java.nio.ByteBuffer.allocate(2 + 4 + 6 + 4 + 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putShort(300).putInt(3).putShort(0x9201.toShort()).putShort(0xC203.toShort()).putShort(0xD215.toShort())
            .putInt(1).putShort(0x0234).array()
        val decoded = SonyExtDeviceInfoWireData.parse(le)
        assertEquals(300, decoded.wireData.schemaValue)
        assertEquals(setOf(0x9201), decoded.capabilities.operations)
        assertEquals(setOf(0xC203), decoded.capabilities.events)
        assertEquals(setOf(0xD215), decoded.capabilities.deviceProperties)
        assertEquals(listOf(0x0234), decoded.capabilities.unclassifiedCodes)
        try {
            SonyExtDeviceInfoWireData.parse(le.copyOf(9))
            fail("truncated list should fail")
        } catch (e: SonyPayloadParseException) {
            assertEquals(300, e.schema)
            assertEquals(null, e.firstCount)
        }
    }
}
