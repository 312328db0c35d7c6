/*
 * Decodes a Sony extended device-info payload into its raw fields plus capabilities derived from
 * its codes, and records how many bytes were used and a hash of the whole payload.
 */
package app.camera.sony

internal data class SonyExtDeviceInfoWireData(
    val schemaValue: Int,
    val firstCodes: ArrayList<Int>,
    val secondCodes: ArrayList<Int>,
    val consumedBytes: Int,
    val payloadSha256: String,
) {
    companion object {
        /**
         * Parses a 0x9202 payload: UINT16 schema, then a UINT32-counted UINT16 code list and, when
         * bytes remain, a second one. A short or inconsistent payload throws
         * SonyPayloadParseException with the offset reached.
         */
        fun parse(data: ByteArray): SonyExtDeviceInfoDecoded {
            // The hash covers the whole input and is computed before any parsing, so every failure
            // can report it, as lowercase hex with two digits per byte.
            val sha256 = java.security.MessageDigest.getInstance("SHA-256").digest(data)
                .joinToString("") { "%02x".format(it) }
            val buffer = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // These stay null until they are read, so a failure reports "unknown" for any field
            // not yet reached.
            var schema: Int? = null
            var firstCount: Int? = null
            var secondCount: Int? = null
            // The exception records the buffer position at the moment of failure as the offset
            // reached.
            fun fail(message: String): Nothing =
                throw SonyPayloadParseException(buffer.position(), schema, firstCount, secondCount, sha256, message, null)
            fun readCodes(): ArrayList<Int> {
                if (buffer.remaining() < 4) fail("code count is missing")
                val count = buffer.int
                // Each code takes 2 bytes, so with 5 bytes left at most 2 codes fit. A UINT32
                // count with its high bit set reads as a negative Int and is rejected here.
                if (count < 0 || count > buffer.remaining() / 2) fail("code list is incomplete: count=$count")
                // Masking keeps codes unsigned, so 0xFFFF stays 65535 instead of -1.
                return ArrayList<Int>(count).also { list -> repeat(count) { list += buffer.short.toInt() and 0xFFFF } }
            }
            if (buffer.remaining() < 2) fail("schema is missing")
            schema = buffer.short.toInt() and 0xFFFF
            val first = readCodes()
            firstCount = first.size
            // The second list is read whenever even one byte remains, so 1 to 3 stray bytes fail
            // as a missing count. Example: 8 bytes holding a schema, a count of 1 and one code
            // leave nothing, so the second list is empty and consumedBytes is 8.
            val second = if (buffer.hasRemaining()) readCodes() else ArrayList()
            secondCount = second.size
            // Bytes after the second list are neither read nor rejected, which shows up as
            // consumedBytes below the payload size.
            return SonyExtDeviceInfoDecoded(
                SonyExtDeviceInfoWireData(schema, first, second, buffer.position(), sha256),
                SonyCapabilities.from(first + second),
            )
        }
    }
}
