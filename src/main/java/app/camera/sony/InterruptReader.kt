package app.camera.sony

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads PTP containers from the interrupt endpoint and logs each one while [isRunning] holds.
 * [read] fills the buffer with up to the given number of bytes within the given timeout in
 * milliseconds and returns the byte count, or -1 on failure.
 */
internal class InterruptReader(
    private val maxBytes: Int,
    private val read: (ByteArray, Int, Int) -> Int,
    private val isRunning: () -> Boolean,
    private val onLog: (String) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun readLoop() {
        // One buffer serves every read. The header view reads the declared length from its first
        // four bytes.
        val chunk = ByteArray(maxBytes)
        val header = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN)
        while (isRunning()) {
            val startedAt = clock()
            val received = read(chunk, maxBytes, 1000)
            val elapsed = clock() - startedAt
            if (received == -1) {
                // A read that fails quickly stops the reader; a slow failure is treated as a timeout.
                if (elapsed < 100L) {
                    onLog("interrupt first read failed after ${elapsed}ms; reader stopped")
                    return
                }
                continue
            }
            if (received > 0) {
                var length = header.getInt(0)
                if (length <= 0) {
                    onLog("invalid interrupt length=$length; using received=$received")
                    length = received
                }
                // Only the container header is kept; the rest of the container is read and discarded.
                val container = ByteBuffer.allocate(minOf(length, 12)).order(ByteOrder.LITTLE_ENDIAN)
                container.put(chunk, 0, minOf(received, container.capacity()))
                // If the declared length is below the bytes received, remaining is negative and no
                // continuation is read.
                var remaining = length - received
                while (remaining > 0) {
                    val more = read(chunk, minOf(maxBytes, remaining), 100)
                    // A failed continuation always stops the reader. It logs only when the first
                    // read took under 100 ms.
                    if (more == -1) {
                        if (elapsed < 100L) {
                            onLog("interrupt continuation failed; reader stopped")
                        }
                        return
                    }
                    // A zero-byte read leaves remaining unchanged, so draining retries.
                    if (more > 0) {
                        if (container.hasRemaining()) {
                            container.put(chunk, 0, minOf(more, container.remaining()))
                        }
                        remaining -= more
                    }
                }
                // Below 12 bytes the header is incomplete, so no fields are parsed.
                if (length < 12) {
                    onLog("interrupt container too short: $length")
                } else {
                    // Container header: length, type, code, transaction id.
                    container.flip()
                    val containerLength = container.getInt()
                    // The mask reads the 16-bit fields as unsigned.
                    val type = container.short.toInt() and 0xffff
                    val code = container.short.toInt() and 0xffff
                    val transactionId = container.getInt()
                    onLog(
                        "interrupt consumed: length=$containerLength type=$type code=0x${code.toString(16)}" +
                            " tx=$transactionId",
                    )
                }
            }
        }
    }
}
