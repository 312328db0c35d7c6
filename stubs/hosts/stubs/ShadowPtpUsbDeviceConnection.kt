package stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands for the phone's USB host stack under Robolectric: the bulk and interrupt transfers of a
 * UsbDeviceConnection go to the attached [PtpCameraStandIn] (Robolectric's own shadow returns no
 * data on IN transfers). With no camera attached (unplugged) every transfer fails with -1.
 * Used with @Config(shadows = [ShadowPtpUsbDeviceConnection::class]).
 */
@Implements(UsbDeviceConnection::class)
class ShadowPtpUsbDeviceConnection {
    companion object {
        @JvmStatic
        @Volatile
        var camera: PtpCameraStandIn? = null
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray?, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray?, offset: Int, length: Int, timeout: Int): Int {
        val cam = camera ?: return -1
        if (buffer == null) return -1
        return when {
            endpoint.direction == UsbConstants.USB_DIR_OUT -> cam.write(buffer.copyOfRange(offset, offset + length), length)
            endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT -> cam.readInterrupt(buffer, offset, length)
            else -> cam.read(buffer, offset, length)
        }
    }

    @Implementation
    fun claimInterface(intf: UsbInterface?, force: Boolean): Boolean = camera != null

    @Implementation
    fun releaseInterface(intf: UsbInterface?): Boolean = true

    @Implementation
    fun close() {
    }
}
