package stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/**
 * Stands for the phone's USB host stack under Robolectric: the bulk and interrupt transfers of a
 * UsbDeviceConnection go to the attached [PtpCameraStandIn] (Robolectric's own shadow returns no
 * data on IN transfers). With no camera attached (unplugged) every transfer fails with -1.
 * Queued UsbRequests ([ShadowPtpUsbRequest]) complete in requestWait once the camera has data for
 * them, in queue order. Used with @Config(shadows = [ShadowPtpUsbDeviceConnection::class,
 * ShadowPtpUsbRequest::class]).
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
            endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT -> readInterrupt(buffer, offset, length, timeout)
            else -> cam.read(buffer, offset, length)
        }
    }

    /** An interrupt read waits up to [timeout] ms for an event, as on a device; -1 when none came. */
    private fun readInterrupt(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val deadline = System.currentTimeMillis() + timeout
        while (true) {
            val read = camera?.readInterrupt(buffer, offset, length) ?: return -1
            if (read >= 0 || System.currentTimeMillis() >= deadline) return read
            Thread.sleep(2)
        }
    }

    private val pending = ArrayList<ShadowPtpUsbRequest>()

    @Synchronized
    internal fun submit(request: ShadowPtpUsbRequest) {
        pending.add(request)
    }

    @Synchronized
    internal fun cancel(request: ShadowPtpUsbRequest): Boolean = pending.remove(request)

    /** The first queued request the camera can serve now, removed from the queue; null when none. */
    @Synchronized
    private fun complete(): UsbRequest? {
        val cam = camera ?: return null
        val it = pending.iterator()
        while (it.hasNext()) {
            val request = it.next()
            if (request.transfer(cam, this)) {
                it.remove()
                return request.real
            }
        }
        return null
    }

    @Implementation
    fun requestWait(): UsbRequest? {
        while (true) {
            complete()?.let { return it }
            if (camera == null) return null
            Thread.sleep(2)
        }
    }

    @Implementation
    fun requestWait(timeout: Long): UsbRequest {
        val deadline = System.currentTimeMillis() + timeout
        while (true) {
            complete()?.let { return it }
            if (System.currentTimeMillis() >= deadline) throw TimeoutException()
            Thread.sleep(2)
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

/**
 * Stands for a UsbRequest of the phone's USB host stack: queue hands the buffer to the connection's
 * [ShadowPtpUsbDeviceConnection]; OUT data reaches the camera at once, IN data when the camera has
 * a packet. On completion the buffer's position has moved past the bytes transferred.
 */
@Implements(UsbRequest::class)
class ShadowPtpUsbRequest {
    @RealObject
    lateinit var real: UsbRequest
    private var connection: ShadowPtpUsbDeviceConnection? = null
    private var endpoint: UsbEndpoint? = null
    private var buffer: ByteBuffer? = null

    @Implementation
    fun initialize(connection: UsbDeviceConnection, endpoint: UsbEndpoint): Boolean {
        this.connection = Shadow.extract(connection)
        this.endpoint = endpoint
        return true
    }

    @Implementation
    fun getEndpoint(): UsbEndpoint? = endpoint

    @Implementation
    fun queue(buffer: ByteBuffer?): Boolean {
        val conn = connection ?: return false
        this.buffer = buffer ?: return false
        conn.submit(this)
        return true
    }

    @Implementation
    fun queue(buffer: ByteBuffer?, length: Int): Boolean {
        buffer?.limit(buffer.position() + length)
        return queue(buffer)
    }

    @Implementation
    fun cancel(): Boolean = connection?.cancel(this) ?: false

    @Implementation
    fun close() {
        connection?.cancel(this)
        connection = null
    }

    /** Moves this request's data to or from the camera; false while the camera has nothing for it. */
    internal fun transfer(cam: PtpCameraStandIn, conn: ShadowPtpUsbDeviceConnection): Boolean {
        val buf = buffer ?: return false
        val ep = endpoint ?: return false
        val bytes = ByteArray(buf.remaining())
        if (ep.direction == UsbConstants.USB_DIR_OUT) {
            buf.get(bytes)
            cam.write(bytes, bytes.size)
            return true
        }
        val n = conn.bulkTransfer(ep, bytes, 0, bytes.size, 0)
        if (n < 0) return false
        buf.put(bytes, 0, n)
        return true
    }
}
