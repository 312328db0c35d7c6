package stubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stands for a USB PTP camera (still-image class, interface class 6) on the phone's USB port.
 *
 * It keeps real files (JPEGs the tests make) on one or more storages, inside a folder as on a real card
 * (DCIM/100CANON, associations 0x3001, their handles apart from the files'), and answers the PTP command
 * containers the app writes to its bulk-OUT endpoint with data and response containers on bulk-IN,
 * the standard operations (GetObjectHandles/GetNumObjects by format, 0 any, and parent: 0 the whole storage,
 * 0xFFFFFFFF its root, else that folder) plus the vendor event polls the sessions send (Canon 0x9116, Nikon 0x90C7), Canon's
 * remote-mode bootstrap (0x9114, 0x9115, 0x9110, 0x911A, kept in [canonSettings]), and Sony's
 * SDIO handshake (0x9201/0x9202), buffer poll (0x9209) and buffered shot (handle 0xFFFFC001, raising Sony's
 * ObjectAdded 0xC201 on the interrupt endpoint); a Nikon's live
 * view and remote shot of what it [sees].
 * Adding or removing a file raises ObjectAdded/ObjectRemoved on the interrupt endpoint and in the
 * vendor event lists. A photo [rate]d on the camera raises ObjectInfoChanged (Canon 0xC187) and reports its
 * stars as the MTP Rating property (GetObjectPropValue 0x9803, 0xDC8A, 0..100).
 * [ShadowPtpUsbDeviceConnection] routes UsbDeviceConnection transfers here.
 */
class PtpCameraStandIn(
    val vendorId: Int = 0x04A9,
    val productId: Int = 0x32F5,
    val manufacturer: String = "Canon Inc.",
    val model: String = "Canon EOS R6",
    val vendorExtensionId: Int = 11,
    storageIds: List<Int> = listOf(0x00010001),
) {
    class StoredObject(
        val handle: Int, val storageId: Int, val name: String, val bytes: ByteArray, val thumb: ByteArray,
        val parent: Int = 0, val format: Int = 0x3801,
    )

    private val storages = storageIds.toMutableList()
    private val objects = linkedMapOf<Int, StoredObject>()
    private var nextHandle = 1
    private var sessionId = 0
    private val inQueue = ArrayDeque<ByteArray>()
    private val interruptQueue = ArrayDeque<ByteArray>()
    private val vendorEvents = ArrayDeque<Pair<Int, Int>>()

    /** Each storage's photo folder (DCIM/100CANON, ...) by storage: the folders come first in the listing. */
    private val photoFolders = storages.withIndex().associate { (i, storage) ->
        val dcim = folder(0x00100000 + 2 * i, storage, "DCIM", 0)
        storage to folder(0x00100001 + 2 * i, storage, "100" + manufacturer.substringBefore(' ').uppercase().take(5), dcim)
    }

    private fun folder(handle: Int, storageId: Int, name: String, parent: Int): Int {
        objects[handle] = StoredObject(handle, storageId, name, ByteArray(0), ByteArray(0), parent, FOLDER)
        return handle
    }

    /** Every operation code received, in order. */
    val received = java.util.concurrent.CopyOnWriteArrayList<Int>()

    /** The next IN read returns only this many bytes of its packet (a cut transfer), then drops the rest. */
    var cutNextRead: Int? = null

    /** The next command gets this response code instead of its own. */
    var failNextWith: Int? = null

    val sessionOpen: Boolean get() = sessionId != 0

    /** What the sensor sees (a JPEG): a Nikon's live-view frames (0x9203) and the file its remote shot (0x9207) writes. */
    var sees: ByteArray? = null

    private var liveView = false
    private val nikon get() = vendorExtensionId == 0x0A

    /** Canon remote settings the app set: 0x9114 PC mode, 0x9115 event mode, 0x911A PC capacity, and 0x9110 property values by code. */
    val canonSettings = mutableMapOf<Int, List<Int>>()

    /**
     * Plugs the camera into the phone: Robolectric's UsbManager lists it (still-image interface,
     * bulk IN/OUT and interrupt endpoints) with permission granted, and its transfers reach this camera.
     */
    fun plugIn(usbManager: UsbManager): UsbDevice {
        val intf = UsbInterface(0, 0, "PTP", 6, 1, 1)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0), UsbEndpoint(0x83, 3, 64, 10)))
        val config = UsbConfiguration(1, "PTP", 0xC0, 1)
        config.setInterfaces(arrayOf(intf))
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, manufacturer, model, "1.00",
            arrayOf(config), "0123456789", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String = "0123456789"
        })
        org.robolectric.Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        ShadowPtpUsbDeviceConnection.camera = this
        return device
    }

    /** Pulls the cable: the device leaves the list and every transfer fails. */
    @Synchronized
    fun unplug(usbManager: UsbManager, device: UsbDevice) {
        org.robolectric.Shadows.shadowOf(usbManager).removeUsbDevice(device)
        if (ShadowPtpUsbDeviceConnection.camera === this) ShadowPtpUsbDeviceConnection.camera = null
        sessionId = 0
        inQueue.clear()
        interruptQueue.clear()
    }

    @Synchronized
    fun addFile(storageId: Int, name: String, bytes: ByteArray, thumb: ByteArray = bytes): Int {
        val handle = nextHandle++
        objects[handle] = StoredObject(handle, storageId, name, bytes, thumb, photoFolders[storageId] ?: 0)
        raise(0x4002, handle)
        return handle
    }

    private val sonyBuffer = ArrayDeque<StoredObject>()

    /** A Sony shot waiting in the camera's buffer (read through handle 0xFFFFC001, gone once downloaded). */
    @Synchronized
    fun shootToBuffer(name: String, bytes: ByteArray) {
        sonyBuffer.addLast(StoredObject(SONY_BUFFER_HANDLE, 0, name, bytes, bytes))
        // Sony's ObjectAdded (0xC201) for the buffer object, on the interrupt endpoint.
        if (sessionOpen) interruptQueue.addLast(container(4, 0xC201, 0, intArrayOf(SONY_BUFFER_HANDLE)))
    }

    private val ratings = mutableMapOf<Int, Int>()

    /** Stars (0..5) given to a photo on the camera. */
    @Synchronized
    fun rate(handle: Int, stars: Int) {
        ratings[handle] = stars
        raise(0x4007, handle)
    }

    @Synchronized
    fun removeFile(handle: Int) {
        if (objects.remove(handle) != null) raise(0x4003, handle)
    }

    private fun raise(code: Int, param: Int) {
        if (!sessionOpen) return
        interruptQueue.addLast(container(4, code, 0, intArrayOf(param)))
        vendorEvents.addLast(code to param)
    }

    /** Bulk OUT: a command (type 1) or data (type 2) container. */
    @Synchronized
    fun write(bytes: ByteArray, length: Int): Int {
        if (length < 12) return -1
        val bb = ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        bb.int
        val type = bb.short.toInt() and 0xFFFF
        val code = bb.short.toInt() and 0xFFFF
        val txId = bb.int
        if (type == 2 && code == 0x9110 && length >= 24) canonSettings[bb.getInt(16)] = listOf(bb.getInt(20))
        if (type != 1) return length
        val params = IntArray((length - 12) / 4) { bb.int }
        received += code
        answer(code, txId, params)
        return length
    }

    /** Bulk IN: the next pending container, cut to [length]; -1 when nothing is pending (timeout). */
    @Synchronized
    fun read(buffer: ByteArray, offset: Int, length: Int): Int = take(inQueue, buffer, offset, length)

    /** Interrupt IN: the next event container; -1 when none. */
    @Synchronized
    fun readInterrupt(buffer: ByteArray, offset: Int, length: Int): Int = take(interruptQueue, buffer, offset, length)

    private fun take(queue: ArrayDeque<ByteArray>, buffer: ByteArray, offset: Int, length: Int): Int {
        val packet = queue.removeFirstOrNull() ?: return -1
        val cut = cutNextRead
        if (cut != null) {
            cutNextRead = null
            System.arraycopy(packet, 0, buffer, offset, cut)
            return cut
        }
        val n = minOf(length, packet.size)
        System.arraycopy(packet, 0, buffer, offset, n)
        if (n < packet.size) queue.addFirst(packet.copyOfRange(n, packet.size))
        return n
    }

    private fun answer(code: Int, txId: Int, p: IntArray) {
        failNextWith?.let {
            failNextWith = null
            return respond(code, txId, it)
        }
        if (code != 0x1001 && code != 0x1002 && !sessionOpen) return respond(code, txId, 0x2003)
        // Nikon live view: start/end (0x9201/0x9202), device ready (0x90C8), frames behind a header (0x9203),
        // and a shot to the card (0x9207); 0xA00B is Nikon's "not in live view".
        if (nikon) when (code) {
            0x9201, 0x9202 -> { liveView = code == 0x9201; return respond(code, txId, 0x2001) }
            0x90C8 -> return respond(code, txId, 0x2001)
            0x9203 -> return sees?.takeIf { liveView }?.let { respond(code, txId, 0x2001, ByteArray(384) + it) } ?: respond(code, txId, 0xA00B)
            // As on a camera, the shot reaches the card (and raises ObjectAdded) a moment after the command is answered.
            0x9207 -> return sees?.let {
                kotlin.concurrent.thread { Thread.sleep(300); addFile(storages.first(), "DSC_%04d.JPG".format(nextHandle), it) }
                respond(code, txId, 0x2001)
            } ?: respond(code, txId, 0x2019)
        }
        when (code) {
            0x1001 -> respond(code, txId, 0x2001, deviceInfo())
            0x1002 -> if (sessionOpen) respond(code, txId, 0x201E) else {
                sessionId = p.getOrElse(0) { 1 }
                respond(code, txId, 0x2001)
            }
            0x1003 -> {
                sessionId = 0
                respond(code, txId, 0x2001)
            }
            0x1004 -> respond(code, txId, 0x2001, u32Array(storages))
            0x1005 -> if (p.getOrNull(0) !in storages) respond(code, txId, 0x2013) else respond(code, txId, 0x2001, storageInfo(p[0]))
            0x1006, 0x1007 -> {
                val storage = p.getOrElse(0) { -1 }
                val found = handlesIn(storage, p.getOrElse(1) { 0 }, p.getOrElse(2) { 0 })
                if (storage != -1 && storage !in storages) respond(code, txId, 0x2013)
                else if (code == 0x1006) respond(code, txId, 0x2001, params = intArrayOf(found.size))
                else respond(code, txId, 0x2001, u32Array(found))
            }
            0x1008 -> if (p.getOrNull(0) == SONY_BUFFER_HANDLE) sonyBuffer.firstOrNull()?.let { respond(code, txId, 0x2001, objectInfo(it)) } ?: respond(code, txId, 0x2009)
            else objects[p.getOrElse(0) { 0 }]?.let { respond(code, txId, 0x2001, objectInfo(it)) } ?: respond(code, txId, 0x2009)
            0x1009 -> if (p.getOrNull(0) == SONY_BUFFER_HANDLE) sonyBuffer.removeFirstOrNull()?.let { respond(code, txId, 0x2001, it.bytes) } ?: respond(code, txId, 0x2009)
            else objects[p.getOrElse(0) { 0 }]?.let { respond(code, txId, 0x2001, it.bytes) } ?: respond(code, txId, 0x2009)
            0x100A -> objects[p.getOrElse(0) { 0 }]?.let { respond(code, txId, 0x2001, it.thumb) } ?: respond(code, txId, 0x2009)
            0x100B -> if (objects.remove(p.getOrElse(0) { 0 }) != null) respond(code, txId, 0x2001) else respond(code, txId, 0x2009)
            0x101B -> objects[p.getOrElse(0) { 0 }]?.let {
                val from = minOf(p.getOrElse(1) { 0 }, it.bytes.size)
                val to = minOf(it.bytes.size.toLong(), from + (p.getOrElse(2) { -1 }.toLong() and 0xFFFFFFFFL)).toInt()
                val part = it.bytes.copyOfRange(from, to)
                respond(code, txId, 0x2001, part, intArrayOf(part.size))
            } ?: respond(code, txId, 0x2009)
            // 0xA80A: MTP Invalid_ObjectPropCode.
            0x9803 -> if (p.getOrNull(1) != 0xDC8A) respond(code, txId, 0xA80A)
            else objects[p.getOrElse(0) { 0 }]?.let { respond(code, txId, 0x2001, Le().u16((ratings[it.handle] ?: 0) * 20).bytes()) } ?: respond(code, txId, 0x2009)
            0x9114, 0x9115, 0x911A -> {
                canonSettings[code] = p.toList()
                respond(code, txId, 0x2001)
            }
            0x9110 -> respond(code, txId, 0x2001)
            0x9116 -> respond(code, txId, 0x2001, canonEvents())
            0x90C7 -> respond(code, txId, 0x2001, nikonEvents())
            0x9201 -> respond(code, txId, 0x2001, ByteArray(0))
            0x9202 -> respond(code, txId, 0x2001, Le().u16(p.getOrElse(0) { 0 }).u16Array(listOf(0x9201, 0x9202, 0x9209)).bytes())
            // One UINT16 property (form flag left off): Shooting File Info 0xD215, enabled, bit 15 set while a shot waits.
            0x9209 -> respond(code, txId, 0x2001, Le().u64(1).u16(0xD215).u16(0x0004).u16(0x0100).u16(0)
                .u16(if (sonyBuffer.isEmpty()) 0 else 0x8001).bytes())
            else -> respond(code, txId, 0x2005)
        }
    }

    /** Handles in [storage] (-1 all) of [format] (0 any) under [parent]: 0 anywhere, -1 (0xFFFFFFFF) the root, else that folder. */
    private fun handlesIn(storage: Int, format: Int, parent: Int) = objects.values.filter {
        (storage == -1 || it.storageId == storage) && (format == 0 || it.format == format) &&
            (parent == 0 || it.parent == (if (parent == -1) 0 else parent))
    }.map { it.handle }

    private fun respond(code: Int, txId: Int, response: Int, data: ByteArray? = null, params: IntArray = IntArray(0)) {
        if (data != null && response == 0x2001) inQueue.addLast(container(2, code, txId, data = data))
        inQueue.addLast(container(3, response, txId, params))
    }

    private fun container(type: Int, code: Int, txId: Int, params: IntArray = IntArray(0), data: ByteArray = ByteArray(0)): ByteArray {
        val body = if (type == 2) data else ByteBuffer.allocate(params.size * 4).order(ByteOrder.LITTLE_ENDIAN).also { b -> params.forEach { b.putInt(it) } }.array()
        return ByteBuffer.allocate(12 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(12 + body.size).putShort(type.toShort()).putShort(code.toShort()).putInt(txId).put(body).array()
    }

    private fun canonEvents(): ByteArray {
        // Canon EOS event records: size, type, then for ObjectAddedEx (0xC181) the handle and storage.
        val out = Le()
        while (true) {
            val (code, handle) = vendorEvents.removeFirstOrNull() ?: break
            val obj = objects[handle]
            if (code == 0x4002 && obj != null) {
                out.u32(0x1C).u32(0xC181).u32(handle).u32(obj.storageId).u16(0x3801).u16(0).u32(obj.bytes.size).u32(0)
            } else if (code == 0x4007) {
                out.u32(0x0C).u32(0xC187).u32(handle)
            } else {
                out.u32(0x0C).u32(0xC1A7).u32(handle)
            }
        }
        return out.u32(8).u32(0).bytes()
    }

    private fun nikonEvents(): ByteArray {
        val events = generateSequence { vendorEvents.removeFirstOrNull() }.toList()
        val out = Le().u16(events.size)
        events.forEach { (code, param) -> out.u16(code).u32(param) }
        return out.bytes()
    }

    private fun deviceInfo(): ByteArray = Le().u16(100).u32(vendorExtensionId).u16(100).str("")
        .u16(0).u16Array(listOf(0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x101B, 0x9116, 0x90C7) +
            if (nikon) listOf(0x90C8, 0x9201, 0x9202, 0x9203, 0x9207) else emptyList())
        .u16Array(listOf(0x4002, 0x4003)).u16Array(emptyList()).u16Array(listOf(0x3801)).u16Array(listOf(FOLDER, 0x3801))
        .str(manufacturer).str(model).str("1.0.0").str("0123456789").bytes()

    private fun storageInfo(id: Int): ByteArray {
        val used = objects.values.filter { it.storageId == id }.sumOf { it.bytes.size.toLong() }
        val label = "SD${storages.indexOf(id) + 1}"
        return Le().u16(4).u16(2).u16(0).u64(32L shl 30).u64((32L shl 30) - used).u32(9999).str(label).str(label).bytes()
    }

    // A folder has no thumbnail or pixels, and association type 1 (generic folder).
    private fun objectInfo(o: StoredObject): ByteArray = Le().u32(o.storageId).u16(o.format).u16(0).u32(o.bytes.size).apply {
        if (o.format == FOLDER) u16(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(o.parent).u16(1)
        else u16(0x3801).u32(o.thumb.size).u32(160).u32(120).u32(640).u32(480).u32(24).u32(o.parent).u16(0)
    }.u32(0).u32(0)
        .str(o.name).str("20250101T120000").str("20250101T120000").str("").bytes()

    private fun u32Array(values: List<Int>) = Le().u32(values.size).also { le -> values.forEach { le.u32(it) } }.bytes()

    /** Little-endian PTP dataset writer. */
    private companion object {
        const val SONY_BUFFER_HANDLE = 0xFFFFC001.toInt()
        const val FOLDER = 0x3001
    }

    private class Le {
        private val out = ByteArrayOutputStream()
        fun u16(v: Int) = apply { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }
        fun u32(v: Int) = apply { u16(v and 0xFFFF); u16(v ushr 16) }
        fun u64(v: Long) = apply { u32(v.toInt()); u32((v ushr 32).toInt()) }
        fun u16Array(values: List<Int>) = apply { u32(values.size); values.forEach { u16(it) } }
        fun str(s: String) = apply {
            if (s.isEmpty()) out.write(0) else {
                out.write(s.length + 1)
                s.forEach { u16(it.code) }
                u16(0)
            }
        }
        fun bytes(): ByteArray = out.toByteArray()
    }
}
