/*
 * Decodes a Canon event stream into typed ResultCode objects. parseEvents walks length-prefixed
 * records, and readUint32 pulls fields from each record's payload, returning null instead of
 * throwing when a field is cut short.
 */
package canon

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads a little-endian unsigned 32-bit value, or null when fewer than four bytes remain. */
fun ByteBuffer.readUint32(): Long? =
    if (remaining() >= 4) int.toLong() and 0xffffffffL else null

/**
 * Parses a little-endian event stream. The result is malformed when a record size is invalid,
 * a partial record is left over, or the 10000-event cap is reached with records remaining.
 */
fun parseEvents(data: ByteArray): EventParseResult {
    val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    val events = ArrayList<ResultCode>()
    var malformed = false
    // Each record begins with an 8-byte header: the total record size, then the event code.
    while (buffer.remaining() >= 8 && events.size < 10000) {
        val start = buffer.position()
        val eventBytes = buffer.int
        val code = buffer.int
        // eventBytes is signed, so sizes from 0x80000000 up fail the < 8 test. For example, with
        // 20 bytes of data and start 8, an eventBytes of 16 exceeds the 12 bytes left, so parsing
        // stops as malformed.
        if (eventBytes < 8 || eventBytes > data.size - start) {
            malformed = true
            break
        }
        val payloadSize = eventBytes - 8
        // The slice begins after the header and is limited to the payload, so field reads cannot
        // run into the next record.
        val payload = buffer.slice().order(ByteOrder.LITTLE_ENDIAN).apply { limit(payloadSize) }
        events += when (code) {
            0xc181, 0xc1a7, 0xc1b6 -> ObjectAdded(code, payload.readUint32() ?: 0L)
            0xc182 -> ObjectRemoved(code, payload.readUint32() ?: 0L)
            0xc186, 0xc1a9, 0xc1b8 -> RamObjectRequest(code, payload.readUint32() ?: 0L)
            0xc187, 0xc1a8 -> ObjectInfoChangedEvent(code, payload.readUint32())
            0xc188 -> ObjectContentChanged(
                code,
                payload.readUint32() ?: 0L,
                payload.readUint32()?.toInt()?.takeIf { it in 0..5 },
            )
            0xc189 -> PropertyChangedEvent(
                code,
                payload.readUint32()?.toInt() ?: 0,
                payload.readUint32(),
            )
            0xc18a -> PropertyDescriptionChangedEvent(
                code,
                payload.readUint32()?.toInt(),
            )
            // Any non-zero first word means true, and a missing word means false.
            0xc18b -> CameraStatus(code, (payload.readUint32() ?: 0L) != 0L)
            0xc18d -> WillSoonShutdown(code)
            0xc197 -> InnerDevelopRequest(
                payload.readUint32() ?: 0L,
                payload.readUint32() ?: 0L,
                code,
            )
            else -> UnknownResult(code, payloadSize)
        }
        (buffer as Buffer).position(start + eventBytes)
    }
    if (events.size == 10000 && buffer.remaining() >= 8) {
        malformed = true
    }
    // One to seven leftover bytes are too short for a header, so they count as a partial record.
    if (buffer.remaining() in 1..7) {
        malformed = true
    }
    return EventParseResult(events, malformed)
}
