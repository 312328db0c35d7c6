/*
 * Decodes little-endian PTP payloads from the camera. Root object handle arrays are decoded by
 * trying several header offsets and handle widths, and device property lists are decoded into
 * typed values, with strings read from the same buffer cursor. Each count and length is checked
 * against the remaining bytes. Malformed data raises CameraHandoffException with a phase string
 * that names the failing entry. Small helpers also turn camera timestamp strings into epoch
 * milliseconds, pick a MIME type, and look up a property value by code.
 */
package app.camera.sony

import camera.ptp.CameraHandoffException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal object PtpUtils {
    /**
     * The deadline is measured on System.nanoTime. For example, a timeoutMs of 500 gives the
     * current nanoTime plus 500_000_000 ns.
     */
    fun deadlineAfter(
        timeoutMs: Long,
        nowMs: () -> Long,
    ): ShotTimeout =
        ShotTimeout(System.nanoTime() + timeoutMs * 1_000_000L) { nowMs() >= 0L }

    fun parseRootHandles(payload: ByteArray): List<Long> {
        // An empty payload gives an empty list rather than an error.
        if (payload.isEmpty()) return emptyList()
        // Try each known header offset, preferring 64-bit handles over 32-bit ones
        for (offset in listOf(0x90, 0, 12).filter { it + 4 <= payload.size }) {
            parseIdArray(payload, offset, 8)?.let { return it }
            parseIdArray(payload, offset, 4)?.let { return it }
        }
        // This is reached only when no offset and width combination produced a plausible array.
        throw CameraHandoffException(
            "923b_parse",
            "malformed root handle payload (${payload.size} bytes)",
        )
    }

    fun parseTimestampMillis(value: String?): Long =
        runCatching {
            if (value.isNullOrBlank()) {
                0L
            } else {
                // Only the first 15 characters (date, 'T', time) are parsed, so any longer suffix
                // is ignored. The result is read in the device's default time zone.
                LocalDateTime
                    .parse(
                        value.take(15),
                        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"),
                    ).atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            }
        }.getOrDefault(0L)

    fun mimeTypeFor(objectFormat: Int, filename: String): String? =
        when {
            // Format codes are checked before the filename, so a known format wins over any
            // extension. Only .MP4 has an extension fallback, and it is matched
            // case-insensitively.
            objectFormat == 0x3801 -> "image/jpeg"
            objectFormat == 0xB101 -> "image/x-sony-arw"
            objectFormat == 0x3812 -> "image/heif"
            filename.endsWith(".MP4", ignoreCase = true) -> "video/mp4"
            else -> null
        }

    /**
     * findLast means that when a code appears more than once, the last entry wins. Null is
     * returned when no entry matches.
     */
    fun findPropertyValue(propertyCode: Int, properties: ArrayList<MtpProperty>): Any? =
        properties.findLast { it.code == propertyCode }?.value

    private fun parseIdArray(
        payload: ByteArray,
        offset: Int,
        elementSize: Int,
    ): ArrayList<Long>? {
        // The function returns null instead of throwing, so parseRootHandles can try the next
        // layout. Each attempt uses a fresh buffer view positioned at offset.
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        buffer.position(offset)
        val count = buffer.int
        // The size product is widened to Long so a large count cannot overflow the check. A count
        // of 0 passes and yields an empty list.
        if (count < 0 || count > 100_000 || buffer.remaining() < count.toLong() * elementSize) return null
        return ArrayList<Long>(count).apply {
            repeat(count) {
                add(
                    if (elementSize == 8) {
                        buffer.long
                    } else {
                        // 32-bit handles are read unsigned, so the bytes FF FF FF FF become
                        // 4294967295 rather than -1.
                        buffer.int.toLong() and 0xFFFFFFFFL
                    },
                )
            }
        }
    }

    // Each entry: handle (u32), property code (u16), data type (u16), then the typed value
    fun parseDevicePropertyList(data: ByteArray): ArrayList<MtpProperty> {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        requireRemaining(buffer, 4, "9805_header")
        val count = buffer.int
        // Counts outside 0..100000 are rejected before the list is allocated with that capacity.
        if (count !in 0..100_000) {
            throw CameraHandoffException("9805_count", "count=$count limit=${100_000}")
        }
        return ArrayList<MtpProperty>(count).apply {
            for (index in 0 until count) {
                // Each entry's fixed 8-byte prefix must be present before it is read. The phase
                // string carries the entry index for error reports.
                requireRemaining(buffer, 8, "9805_property_$index")
                val handle = buffer.int
                val code = buffer.short.toInt() and 0xFFFF
                val dataType = buffer.short.toInt() and 0xFFFF
                // An unknown data type throws and discards the whole list, because its value size
                // is unknown and later entries could not be located.
                val value: Any =
                    when (dataType) {
                        // In each type pair, the odd code is read signed and the even code is
                        // masked to unsigned. For example, byte 0xFF gives -1 for 0x0001 and 255
                        // for 0x0002.
                        0x0001, 0x0002 -> {
                            requireRemaining(buffer, 1, "9805_property_$index")
                            if (dataType == 0x0001) buffer.get().toLong() else buffer.get().toLong() and 0xFFL
                        }
                        0x0003, 0x0004 -> {
                            requireRemaining(buffer, 2, "9805_property_$index")
                            if (dataType == 0x0003) buffer.short.toLong() else buffer.short.toLong() and 0xFFFFL
                        }
                        0x0005, 0x0006 -> {
                            requireRemaining(buffer, 4, "9805_property_$index")
                            if (dataType == 0x0005) buffer.int.toLong() else buffer.int.toLong() and 0xFFFFFFFFL
                        }
                        // Both 8-byte codes are stored as the raw signed long, so an unsigned
                        // value above Long.MAX_VALUE appears negative.
                        0x0007, 0x0008 -> {
                            requireRemaining(buffer, 8, "9805_property_$index")
                            buffer.long
                        }
                        // Values of type 0xFFFF are length-prefixed strings, read from the same
                        // cursor so parsing continues right after them.
                        0xFFFF -> readPtpString(buffer, index)
                        else -> throw CameraHandoffException(
                            "9805_property_$index",
                            "unsupported datatype=0x${dataType.toString(16)}",
                        )
                    }
                add(MtpProperty(handle, code, dataType, value))
            }
        }
    }

    /**
     * The leading byte counts 2-byte characters, not bytes, and those characters follow the
     * buffer's byte order. A length of 3 consumes 1 + 6 bytes, and trailing NUL characters are
     * trimmed.
     */
    fun readPtpString(buffer: ByteBuffer, index: Int): String {
        requireRemaining(buffer, 1, "9805_string_$index")
        val length = buffer.get().toInt() and 0xFF
        // A zero length returns without reading any character data.
        if (length == 0) return ""
        requireRemaining(buffer, length * 2, "9805_string_$index")
        return CharArray(length) { buffer.short.toInt().toChar() }.concatToString().trimEnd('\u0000')
    }

    fun requireRemaining(buffer: ByteBuffer, required: Int, phase: String) {
        // A negative requirement is rejected as well as a short buffer. The exception message
        // records both the needed and the remaining counts.
        if (required < 0 || buffer.remaining() < required) {
            throw CameraHandoffException(phase, "need=$required remaining=${buffer.remaining()}")
        }
    }
}
