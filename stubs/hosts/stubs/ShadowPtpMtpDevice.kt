package stubs

import android.hardware.usb.UsbDeviceConnection
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import android.mtp.MtpStorageInfo
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Stands for the phone's native MTP layer (android.mtp.MtpDevice, JNI on a device) under Robolectric:
 * it sends the PTP transactions MtpDevice's methods stand for (OpenSession, GetStorageIDs,
 * GetStorageInfo, GetObjectHandles, GetObjectInfo, GetObject, GetThumb, CloseSession) as containers
 * to the attached [PtpCameraStandIn] and reads its data sets back. Used with @Config(shadows = [...]).
 */
@Implements(MtpDevice::class)
class ShadowPtpMtpDevice {
    private var txId = 0
    private var opened = false

    @Implementation
    fun open(connection: UsbDeviceConnection): Boolean {
        val (response, _) = transact(0x1002, 0x4D54)
        // 0x201E: the camera's session is already open (the app's own PTP session, paused meanwhile).
        opened = response == 0x2001 || response == 0x201E
        return opened
    }

    @Implementation
    fun close() {
        if (opened) transact(0x1003)
        opened = false
    }

    @Implementation
    fun getStorageIds(): IntArray? = transact(0x1004).second?.let { u32Array(ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)) }

    @Implementation
    fun getStorageInfo(storageId: Int): MtpStorageInfo? {
        val data = transact(0x1005, storageId).second ?: return null
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        b.position(6)
        val max = b.long
        val free = b.long
        b.int
        val description = str(b)
        return ReflectionHelpers.callConstructor(MtpStorageInfo::class.java).also {
            ReflectionHelpers.setField(it, "mStorageId", storageId)
            ReflectionHelpers.setField(it, "mMaxCapacity", max)
            ReflectionHelpers.setField(it, "mFreeSpace", free)
            ReflectionHelpers.setField(it, "mDescription", description)
            ReflectionHelpers.setField(it, "mVolumeIdentifier", str(b))
        }
    }

    @Implementation
    fun getObjectHandles(storageId: Int, format: Int, objectHandle: Int): IntArray? =
        transact(0x1007, storageId, format, objectHandle).second?.let { u32Array(ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)) }

    @Implementation
    fun getObjectInfo(objectHandle: Int): MtpObjectInfo? {
        val data = transact(0x1008, objectHandle).second ?: return null
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val storage = b.int
        val format = b.short.toInt() and 0xFFFF
        b.short
        val size = b.int.toLong() and 0xFFFFFFFFL
        val thumbFormat = b.short.toInt() and 0xFFFF
        val thumbSize = b.int
        b.position(b.position() + 20)
        val parent = b.int
        val association = b.short.toInt() and 0xFFFF
        b.int
        b.int
        val name = str(b)
        val created = date(str(b))
        val modified = date(str(b))
        return MtpObjectInfo.Builder().setObjectHandle(objectHandle).setStorageId(storage).setFormat(format)
            .setCompressedSize(size).setThumbFormat(thumbFormat).setThumbCompressedSize(thumbSize.toLong())
            .setAssociationType(association).setName(name).setDateCreated(created).setDateModified(modified)
            .setParent(parent).build()
    }

    @Implementation
    fun getObject(objectHandle: Int, objectSize: Int): ByteArray? = transact(0x1009, objectHandle).second

    @Implementation
    fun getThumbnail(objectHandle: Int): ByteArray? = transact(0x100A, objectHandle).second

    /** One transaction: the command container out, then the data container (if any) and the response in. */
    private fun transact(code: Int, vararg params: Int): Pair<Int, ByteArray?> {
        val cam = ShadowPtpUsbDeviceConnection.camera ?: return -1 to null
        synchronized(cam) {
            val tx = ++txId
            val command = ByteBuffer.allocate(12 + params.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12 + params.size * 4).putShort(1).putShort(code.toShort()).putInt(tx)
                .also { b -> params.forEach { b.putInt(it) } }.array()
            if (cam.write(command, command.size) < 0) return -1 to null
            var data: ByteArray? = null
            while (true) {
                val container = readContainer(cam) ?: return -1 to null
                val b = ByteBuffer.wrap(container).order(ByteOrder.LITTLE_ENDIAN)
                b.int
                val type = b.short.toInt()
                val answer = b.short.toInt() and 0xFFFF
                if (type == 2) data = container.copyOfRange(12, container.size)
                if (type == 3) return answer to data.takeIf { answer == 0x2001 }
            }
        }
    }

    private fun readContainer(cam: PtpCameraStandIn): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        var length = Int.MAX_VALUE
        while (out.size() < length) {
            val n = cam.read(buffer, 0, buffer.size)
            if (n <= 0) return null
            out.write(buffer, 0, n)
            if (out.size() >= 4) length = ByteBuffer.wrap(out.toByteArray(), 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
        }
        return out.toByteArray()
    }

    private fun u32Array(b: ByteBuffer): IntArray = IntArray(b.int) { b.int }

    private fun str(b: ByteBuffer): String {
        val chars = b.get().toInt() and 0xFF
        return String(CharArray(chars) { b.short.toInt().toChar() }).trimEnd('\u0000')
    }

    private fun date(text: String): Long =
        runCatching { SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(text)!!.time }.getOrDefault(0L)
}
