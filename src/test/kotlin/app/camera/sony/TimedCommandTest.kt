package app.camera.sony

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import app.channel.CommandChannel
import app.channel.CommandChannel2
import camera.ptp.Action
import camera.ptp.Priority
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.PtpCameraStandIn
import stubs.ShadowPtpUsbDeviceConnection
import usb.transport.ReceiveProfile
import usb.transport.UsbTransportLayer
import kotlinx.coroutines.currentCoroutineContext

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, shadows = [ShadowPtpUsbDeviceConnection::class])
class TimedCommandTest {
    @After
    fun detach() {
        ShadowPtpUsbDeviceConnection.camera = null
    }

    private fun channel(): CommandChannel {
        ShadowPtpUsbDeviceConnection.camera = PtpCameraStandIn(vendorId = 0x054C, productId = 0x0C03, manufacturer = "Sony", model = "ILCE-7M4")
        val connection = ReflectionHelpers.callConstructor(
            UsbDeviceConnection::class.java, ReflectionHelpers.ClassParameter.from(UsbDevice::class.java, null)
        )
        val layer = UsbTransportLayer(
            connection, UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0), null,
            dualEndpoint = true, sharedEndpoint = false, receiveProfile = ReceiveProfile.SONY_COMPETITOR
        )
        return CommandChannel(CommandChannel2(layer), true)
    }

    @Test
    fun aTimedSonyCommandRunsWithinItsShotBudget() = runBlocking {
        val budget = PtpUtils.deadlineAfter(5_000) { 0L }
        val seen = object : Action {
            override val name = "budget probe"
            override val priority = Priority.HIGH
            override suspend fun execute(channel: CommandChannel): Any? = currentCoroutineContext()[ShotTimeout.KEY]
        }
        val timed = TimedCommand(seen, budget)

        // The Sony worker reads its receive deadline from this context element.
        assertSame(budget, timed.execute(channel()))
        assertEquals("budget probe", timed.name)
        assertEquals(Priority.HIGH, timed.priority)
    }
}
