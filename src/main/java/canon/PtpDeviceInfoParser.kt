package canon

import app.camera.StorageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parses a PTP StorageInfo data block.
 *
 * Returns a [StorageInfo] with readable storage type, filesystem type and access
 * capability, the capacity figures and the storage description.
 */
object PtpDeviceInfoParser {

    val storageTypes = mapOf(
        1 to "Fixed ROM",
        2 to "Removable ROM",
        3 to "Fixed RAM",
        4 to "Removable RAM",
    )

    val filesystemTypes = mapOf(
        1 to "Generic Flat",
        2 to "Generic Hierarchical",
        3 to "DCF",
    )

    val accessCapabilities = mapOf(
        0 to "Read-Write",
        1 to "Read-Only",
        2 to "Read-Only with Delete",
    )

    /**
     * Parses the [data] bytes from a GetStorageInfo transfer for [storageId].
     * Returns null if the data is too short or malformed.
     */
    fun parse(data: ByteArray, storageId: Int): StorageInfo? {
        // 26 bytes covers the fixed fields only: three shorts (6), two longs (16) and one int (4).
        // The two length-prefixed strings are checked as they are read.
        if (data.size < 26) return null
        // A BufferUnderflowException or a failed require inside this block becomes a null result
        // instead of propagating.
        return runCatching {
            val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

            // Masking reads the field as unsigned 16-bit, so 0x8001 becomes 32769 rather than a
            // negative value.
            val storageType = buf.short.toInt() and 0xFFFF
            val filesystemType = buf.short.toInt() and 0xFFFF
            val accessCapability = buf.short.toInt() and 0xFFFF
            val maxCapacity = buf.long
            val freeSpaceInBytes = buf.long
            buf.int            // FreeSpaceInImages

            val description = readPtpString(buf)
            readPtpString(buf) // VolumeLabel

            StorageInfo(
                storageId,
                storageTypes[storageType] ?: "Unknown(0x${storageType.toString(16)})",
                filesystemTypes[filesystemType] ?: "Unknown(0x${filesystemType.toString(16)})",
                accessCapabilities[accessCapability] ?: "Unknown(0x${accessCapability.toString(16)})",
                maxCapacity,
                freeSpaceInBytes,
                description
            )
        }.getOrNull()
    }

    fun readPtpString(buf: ByteBuffer): String {
        require(buf.hasRemaining()) { "Missing PTP string length" }
        // The length is one unsigned byte counting UTF-16 units. Zero yields an empty string.
        val length = buf.get().toInt() and 0xFF
        // Each unit takes two bytes, so a length of 5 needs 10 remaining bytes.
        require(buf.remaining() >= length * 2) { "Incomplete PTP string" }
        val chars = CharArray(length) { buf.short.toInt().toChar() }
        // Trailing NUL units are dropped from the result.
        return chars.concatToString().trimEnd('\u0000')
    }
}
