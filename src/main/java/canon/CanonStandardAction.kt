/*
 * Reads an object's info with operation 4104, then fetches either the full object with 4105 (kind
 * 0) or its thumbnail with 4106. Only the thumbnail is retried, and only while the camera answers
 * 8208. Missing or short info, no thumbnail, or any other failure returns null.
 */
package canon

import app.camera.cache.transact
import app.channel.CommandChannel
import camera.ptp.Access
import camera.ptp.Action
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.delay

internal class CanonStandardAction(
    private val handle: Long,
    private val kind: Int,
) : Action {
    override val priority = Priority.NORMAL
    override val isCancellable = true
    /**
     * kind 1 keys as thumbnail; every other kind keys as original.
     */
    override fun encode() = if (kind == 1) "canon-thumbnail-$handle" else "canon-original-$handle"

    override val name: String
        get() = if (kind == 0) "CanonStandardOriginalAction" else "CanonStandardThumbnailAction"

    override suspend fun execute(channel: CommandChannel): Any? {
        val metaData = channel.transact(
            PtpTransactionSpec(
                opCode = 4104,
                params = intArrayOf(handle.toInt()),
                dataPhase = DataDirection.IN,
                timeoutMs = 8000,
                retryPolicy = Access.RECEIVE_ONLY,
            ),
        ) ?: return null
        // Object info: compressed size at offset 8, followed by thumbnail format and thumbnail size
        val meta = if (metaData.size < 18) {
            null
        } else {
            // Needs 18 bytes: offset 8 plus a 4-byte size, a 2-byte format and a 4-byte thumbnail
            // size, read little-endian.
            val buffer = ByteBuffer.wrap(metaData).order(ByteOrder.LITTLE_ENDIAN)
            buffer.position(8)
            // Masking keeps the 32-bit values unsigned, so a raw int of -1 becomes 4294967295.
            val objectSize = buffer.int.toLong() and 0xFFFFFFFFL
            val thumbFormat = buffer.short.toInt() and 0xFFFF
            val thumbSize = buffer.int.toLong() and 0xFFFFFFFFL
            ObjectTransferMetadata(objectSize, thumbSize, thumbFormat)
        }
        // The parsed sizes are not used here; the info only has to parse before the original is
        // requested.
        if (kind == 0) {
            if (meta == null) return null
            return channel.transact(
                PtpTransactionSpec(
                    opCode = 4105,
                    params = intArrayOf(handle.toInt()),
                    dataPhase = DataDirection.IN,
                    timeoutMs = 60000,
                    retryPolicy = Access.RECEIVE_ONLY,
                ),
            )
        }
        // A thumbnail format of 0 or a non-positive size is treated as no thumbnail, so 4106 is
        // never sent.
        if (meta == null || meta.thumbFormat == 0 || meta.thumbSize <= 0L) return null
        var attempt = 0
        while (attempt < 100) {
            val result = channel.execute(
                PtpTransactionSpec(
                    opCode = 4106,
                    params = intArrayOf(handle.toInt()),
                    dataPhase = DataDirection.IN,
                    timeoutMs = 8000,
                    retryPolicy = Access.RECEIVE_ONLY,
                ),
            )
            when (result) {
                is Success -> return result.commandResult.data
                else -> {
                    // Only response code 8208 is retried; any other failure gives up
                    if (result.commandResult.responseCode != 8208) return null
                    // No wait follows the last try, so 100 tries give at most 99 waits of 50 ms,
                    // about 4.95 s on top of the timeouts.
                    if (attempt + 1 < 100) delay(50L)
                    attempt += 1
                }
            }
        }
        return null
    }
}
