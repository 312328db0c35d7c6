/*
 * Requests one page of object records in a directory from a Sony camera with vendor operation
 * 0x923C and parses the little-endian reply. execute sends the request, checks a 148-byte header
 * and reads a record count at offset 144 that must lie within pageSize. It then walks the records,
 * each a fixed part plus a variable-length name. It keeps only JPG, RAW, HIF and MP4 objects as
 * LibraryObject entries and collects group handles from every record. Each failed check throws
 * CameraHandoffException, tagged with the stage where it failed.
 */
package app.camera.sony

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.CameraHandoffException
import camera.ptp.Priority
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

class DirectoryObjectsAction(
    private val parentHandle: Int,
    private val pageSize: Int,
    private val directoryHandle: Long,
) : Action {
    override val priority: Priority = SonyCommandType.PAGE_METADATA.priority
    override val name: String = "SonyPtpMtpDirectoryObjectsAction($directoryHandle)"

    override fun hasDataPhase(): Boolean = true

    override val responseName: String?
        get() = null

    override suspend fun execute(channel: CommandChannel): SonyPtpParseResult {
        val response = PtpSupport.sendRequestChecked(
            channel = channel,
            operation = 0x923C,
            parameters = intArrayOf(
                directoryHandle.toInt(),
                (directoryHandle ushr 32).toInt(),
                100,
                (parentHandle ushr PARENT_HASH_RADIX_BITS).takeIf { it != 0 } ?: parentHandle,
                1,
            ),
            expectsDataIn = true,
        ) ?: run {
            val radixText = directoryHandle.toString(16)
            throw CameraHandoffException("923c_response", "directory=0x$radixText")
        }
        val buffer = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN)
        // 148 bytes are needed to reach the end of the four-byte count at offset 144.
        if (buffer.remaining() < 148) {
            throw CameraHandoffException(
                stage = "923c_header",
                detail = "need=148 remaining=${buffer.remaining()}",
            )
        }
        // 记录数位于偏移 144 处
        buffer.position(144)
        val count = buffer.getInt()
        // The count is checked before it is used as the list capacity.
        if (count < 0 || count > pageSize) {
            throw CameraHandoffException(
                stage = "923c_count",
                detail = "count=$count limit=$pageSize",
            )
        }
        val list = ArrayList<LibraryObject>(count)
        val groupHandles: ArrayList<Long> = ArrayList<Long>()
        for (index in 0 until count) {
            val recordStage = "923c_record_$index"
            // The fixed part is 88 bytes: 4 skipped, 4 handle, 36 skipped, 8 group handle, 24
            // skipped, then 4 each for width, height and name length.
            if (buffer.remaining() < 88) {
                throw CameraHandoffException(
                    stage = recordStage,
                    detail = "need=88 remaining=${buffer.remaining()}",
                )
            }
            buffer.getInt()
            val objectHandle = buffer.getInt().toLong()
            val unsignedHandle = objectHandle and 0xFFFFFFFFL
            val offsetA = buffer.position()
            buffer.position(offsetA + 36)
            val groupHandle = buffer.getLong()
            val offsetB = buffer.position()
            buffer.position(offsetB + 24)
            val width = buffer.getInt()
            val height = buffer.getInt()
            val nameLength = buffer.getInt()
            // After the name, 64 bytes must remain: 4 for basePriority, 8 for size and 52 skipped.
            if (nameLength !in 0..4096 || buffer.remaining() < nameLength + 64) {
                val stageName = "923c_record_$index"
                val detail = "invalid name length=$nameLength remaining=${buffer.remaining()}"
                throw CameraHandoffException(stageName, detail)
            }
            val nameBytes = ByteArray(nameLength)
            buffer.get(nameBytes)
            val rawName = String(nameBytes, Charsets.UTF_8).trimEnd('\u0000')
            // Keeps the text after the last slash, so "A/B/C.JPG" gives "C.JPG"; a name with no
            // slash is kept whole.
            val displayName = rawName.substringAfterLast('/', rawName)
            val basePriority = buffer.getInt()
            val objectSize = buffer.getLong()
            val currentPosition = buffer.position()
            // The cursor passes the whole record before the format filter, so a dropped record
            // still leaves the buffer at the next one.
            buffer.position(currentPosition + 52)
            if (groupHandle != 0L && groupHandle != unsignedHandle) {
                groupHandles.add(groupHandle)
            }
            // 对象句柄的 bit24-27 为文件类型
            val typeCode = ((objectHandle and 251658240L) ushr 24).toInt()
            // A handle of 0x03000010 gives type code 3; a code with no matching entry becomes
            // UNKNOWN, which the filter below drops.
            val format = ObjectFormat.entries.firstOrNull { it.code == typeCode } ?: ObjectFormat.UNKNOWN
            val allowedFormats = format == ObjectFormat.JPG ||
                format == ObjectFormat.RAW ||
                format == ObjectFormat.HIF ||
                format == ObjectFormat.MP4
            if (!allowedFormats) continue
            val effectiveParent = (parentHandle ushr PARENT_HASH_RADIX_BITS).takeIf { it != 0 } ?: parentHandle
            // An empty name becomes SONY_ plus the uppercase hex handle, for example SONY_1A2B.
            val safeName = displayName.ifEmpty {
                "SONY_${unsignedHandle.toString(16).uppercase(Locale.ROOT)}"
            }
            val actualFormat = if (basePriority != 0) basePriority else format.defaultFormat
            val normalizedSize = if (objectSize < 0) 0L else objectSize
            val rawWidth = if (width < 0) 0 else width
            val rawHeight = if (height < 0) 0 else height
            // Puts the low 16 bits of the parent above the format code, so parent 5 with code 3
            // gives 0x00050003.
            val aspectBits = (effectiveParent and 0xFFFF) shl 16
            val compositeId = aspectBits or (format.code and 0xFFFF)
            list.add(
                LibraryObject(
                    id = parentHandle,
                    handle = unsignedHandle,
                    name = safeName,
                    actualFormat = actualFormat,
                    size = normalizedSize,
                    width = rawWidth,
                    height = rawHeight,
                    protection = compositeId,
                    extension = format.extension,
                ),
            )
        }
        val snapshot = groupHandles.toList()
        return SonyPtpParseResult(list, snapshot)
    }

    companion object {
        private const val PARENT_HASH_RADIX_BITS = 16
    }
}
