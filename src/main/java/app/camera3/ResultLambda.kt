/*
 * Packs many small functions into one function object whose behaviour is fixed by an integer kind.
 * invoke casts its argument to the type that kind expects and returns USB identity records,
 * formatted strings, booleans or Unit. The FlingContext constructor always selects kind 7, and any
 * kind outside 0–14 treats the argument as a GridPhotoItem and returns its gridKey.
 */
package app.camera3

import android.hardware.usb.UsbDevice
import androidx.compose.ui.geometry.Offset
import app.camera.CameraBrand
import app.camera.cache.gridKey
import app.cell.CellCoordinates
import ui.zoom.FlingContext
import app.grid.RetryBatch
import app.grid.RetryParams
import com.example.paimalink.util.FileLogger
import java.io.File

class ResultLambda(private val kind: Int) : (Any?) -> Any? {
    constructor(flingContext: FlingContext) : this(7)

    /**
     * Callers must pass the argument type their kind expects, or the cast throws
     * ClassCastException.
     */
    override operator fun invoke(o1: Any?): Any? = when (kind) {
        0 -> {
            // Kinds 0 and 7 only cast and discard their argument.
            val bytes = o1 as ByteArray
            Unit
        }
        1 -> {
            // Kinds 1 and 2 only log the device name and return Unit.
            FileLogger.i("USBConnectionHandler", "旧权限成功入口已由带attempt身份的统一回调接管: ${(o1 as UsbDevice).deviceName}")
            Unit
        }
        2 -> {
            FileLogger.i("USBConnectionHandler", "旧权限拒绝入口已由带attempt身份的统一回调接管: ${(o1 as UsbDevice).deviceName}")
            Unit
        }
        3 -> {
            val device = o1 as UsbDevice
            val v = device.vendorId
            val p = device.productId
            val n = device.deviceName
            
            var hasStillImageInterface = false
            val known = CameraBrand.fromValue(device.vendorId)
            // For UNKNOWN or PENTAX brands the interfaces are never scanned, so
            // hasStillImageInterface stays false.
            if (known != CameraBrand.UNKNOWN && known != CameraBrand.PENTAX) {
                // USB interface class 6 is the Still Image class
                for (i in 0 until device.interfaceCount) {
                    if (device.getInterface(i).interfaceClass == 6) {
                        hasStillImageInterface = true
                        break
                    }
                }
            }
            UsbEnumerationIdentity(hasStillImageInterface, n, v, p)
        }
        4 -> {
            val device = o1 as UsbDevice
            val v = device.vendorId
            val p = device.productId
            val n = device.deviceName
            
            var hasStillImageInterface = false
            val known = CameraBrand.fromValue(device.vendorId)
            // The inner check repeats this one and adds PENTAX, so kind 4 gives the same result as
            // kind 3.
            if (known != CameraBrand.UNKNOWN) {
                val brand = CameraBrand.fromValue(device.vendorId)
                if (brand != CameraBrand.UNKNOWN && brand != CameraBrand.PENTAX) {
                    for (i in 0 until device.interfaceCount) {
                        if (device.getInterface(i).interfaceClass == 6) {
                            hasStillImageInterface = true
                            break
                        }
                    }
                }
            }
            UsbEnumerationIdentity(hasStillImageInterface, n, v, p)
        }
        5 -> {
            (o1 as UploadTask).status == UploadStatus.UPLOADED
        }
        6 -> {
            val device = o1 as EnumeratedUsbDevice
            val name = device.deviceName
            // Ids are shown as four-digit lowercase hex, e.g. vendorId 1193 becomes 0x04a9.
            val vid = "0x" + device.vendorId.toString(16).padStart(4, '0')
            val pid = "0x" + device.productId.toString(16).padStart(4, '0')
            "$name:$vid:$pid:permission=${device.hasPermission}"
        }
        7 -> {
            val content = o1 as Offset
            Unit
        }
        8 -> {
            val byte = o1 as Byte
            // Each byte gives two lowercase hex digits, e.g. 10 gives "0a" and -1 gives "ff".
            String.format("%02x", byte)
        }
        9 -> {
            val it = o1 as RetryBatch
            val items = it.items
            // Reads the high and low 32-bit halves of the last item's position and adds one to
            // each. A position of (2, 3) gives the size (3, 4). An empty item list makes last()
            // throw.
            val last = items.last().position
            val size = CellCoordinates.pack((last shr 32).toInt() + 1, (last and 0xffffffffL).toInt() + 1)
            "${it.id}:${items.size}:${CellCoordinates.format(size)}"
        }
        10 -> {
            val it = o1 as RetryParams
            "(${it.bounds.x1}x${it.bounds.y1},${it.bounds.x2}x${it.bounds.y2})"
        }
        11 -> {
            // Always fails: null is rejected and any other value has the wrong type
            if (o1 == null) throw NullPointerException("gallery")
            throw ClassCastException()
        }
        // Kinds 12 and 13 behave exactly like kind 11.
        12 -> {
            if (o1 == null) throw NullPointerException("gallery")
            throw ClassCastException()
        }
        13 -> {
            if (o1 == null) throw NullPointerException("gallery")
            throw ClassCastException()
        }
        14 -> {
            val f = o1 as File
            // The extension check is case-sensitive, so "JPG" and "jpeg" files return false.
            f.isFile && f.extension == "jpg"
        }
        else -> {
            val item = o1 as app.camera.cache.GridPhotoItem
            item.gridKey()
        }
    }
}
