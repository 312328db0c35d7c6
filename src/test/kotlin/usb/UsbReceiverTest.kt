package usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UsbReceiverTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val events = mutableListOf<String>()
    private val device: UsbDevice = Shadow.newInstanceOf(UsbDevice::class.java)
    private val receiver = UsbReceiver(
        { events += "attached" }, { events += "detached" }, { events += "granted" }, { events += "denied" },
        null, "MainActivity"
    )

    private fun send(action: String, block: Intent.() -> Unit = {}) =
        receiver.onReceive(context, Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).apply(block))

    @Test
    fun eachBroadcastReachesItsOwnCallback() {
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        send(UsbManager.ACTION_USB_DEVICE_DETACHED)
        send("com.example.paimalink.USB_PERMISSION") { putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true) }
        send("com.example.paimalink.USB_PERMISSION") { putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) }
        assertEquals(listOf("attached", "detached", "granted", "denied"), events)
    }

    @Test
    fun permissionResultForAnotherOwnerIsDropped() {
        send("com.example.paimalink.USB_PERMISSION") {
            putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
            putExtra("extra_request_owner", "TransferActivity")
        }
        assertEquals(emptyList<String>(), events)
    }
}
