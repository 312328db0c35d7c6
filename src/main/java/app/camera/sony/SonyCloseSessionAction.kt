/*
 * Runs as a high-priority action that closes the camera session, optionally preceded by a vendor
 * request. The two steps run in order on the same channel, and CloseSession is sent only after
 * that request reports success. The result is true only when the final transaction succeeds.
 */
package app.camera.sony

import camera.ptp.Access
import camera.ptp.Action
import app.channel.CommandChannel
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import canon.SonyControlAction
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets

/**
 * When enabled, first sends a vendor request carrying an empty PTP string; then closes the PTP
 * session.
 */
internal class SonyCloseSessionAction(private val enabled: Boolean) : Action {
    override val name: String get() = "SonyCloseSessionAction"
    override val priority: Priority get() = Priority.HIGH
    fun isDeferred() = false
    override fun getDescription(): String? = null

    override suspend fun execute(channel: CommandChannel): Boolean {
        if (enabled) {
            // PTP string: character count including the terminator, UTF-16LE text, null terminator.
            val text = "".toByteArray(StandardCharsets.UTF_16LE)
            val byteCount = minOf(text.size, 510)
            // Two bytes per UTF-16 character plus the terminator; a 4-character text (8 bytes)
            // gives 5, and 510 bytes would give 256, clamped to 255.
            val characters = minOf(byteCount / 2 + 1, 255)
            val payload = ByteBuffer.allocate(byteCount + 3).order(ByteOrder.LITTLE_ENDIAN)
                .put(characters.toByte())
                .put(text, 0, byteCount)
                .putShort(0)
                .array()
            val vendorResponse = SonyControlAction(payload).execute(channel) as Boolean
            // A failed vendor request ends the action before CloseSession is attempted.
            if (!vendorResponse) return false
        }
        // CloseSession with no data phase and a 30-second timeout; any non-Success result returns
        // false.
        return channel.execute(
            PtpTransactionSpec(
                0x1003, // CloseSession
                dataPhase = DataDirection.NONE,
                timeoutMs = 30_000,
                retryPolicy = Access.RECEIVE_ONLY,
            ),
        ) is Success
    }
}
