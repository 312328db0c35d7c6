/*
 * Downloads one object by repeating partial-object reads of at most profile.chunkSize bytes into
 * an in-memory buffer. The offset advances by the bytes each reply actually carries, and the
 * fraction done is reported after each chunk. An error response, a transport error, an empty chunk
 * or a final total that differs from the size ends the loop with abortTransfer and a failure
 * result. Cancellation also runs abortTransfer, under NonCancellable so it can still suspend, and
 * then rethrows.
 */
package canon

import app.channel.CommandChannel
import camera.ptp.Access
import camera.ptp.DataDirection
import camera.ptp.PtpTransactionSpec
import camera.ptp.ProtocolError
import camera.ptp.TransportError
import camera.ptp.Action
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

class CanonDownloadImageAction(
    private val handle: Long,
    private val size: Long,
    private val profile: CanonProtocolProfile,
    private val onProgress: ((Float) -> Unit)?
) : Action {
    override val priority: camera.ptp.Priority = camera.ptp.Priority.NORMAL
    override fun encode(): String = "canon-image-${handle}"
    override val isCancellable: Boolean = true

    override suspend fun execute(channel: CommandChannel): TransferResult {
        // The size must fit in an Int because the whole object is buffered in one byte array and
        // offsets are sent as Int parameters; zero or negative sizes are rejected before any
        // request is sent.
        if (size <= 0 || size > Int.MAX_VALUE) {
            return ProtocolFailure(
                phase = "object-size",
                responseCode = 0
            )
        }

        val output = ByteArrayOutputStream(size.toInt())
        var offset = 0L
        try {
            while (offset < size) {
                // For example, with a chunk size of 1 MiB and a size of 2.5 MiB, full replies lead
                // to requests for 1 MiB, 1 MiB and then 0.5 MiB.
                val chunkSize = minOf(profile.chunkSize.toLong(), size - offset).toInt()

                val params = intArrayOf(
                    handle.toInt(),
                    offset.toInt(),
                    chunkSize,
                )
                when (val response = channel.execute(PtpTransactionSpec(profile.partialObjectOpCode, params, DataDirection.IN, timeoutMs = 15000, retryPolicy = Access.RECEIVE_ONLY))) {
                    is ProtocolError -> {
                        abortTransfer(channel, offset)
                        return ProtocolFailure("partial", response.commandResult.responseCode)
                    }

                    is TransportError -> {
                        abortTransfer(channel, offset)
                        return TransportFailure("partial", response.transportError.message)
                    }

                    is camera.ptp.Success -> {
                        val data = response.commandResult.data
                        if (data == null || data.isEmpty()) {
                            abortTransfer(channel, offset)
                            return ProtocolFailure("partial-empty", response.commandResult.responseCode)
                        }
                        output.write(data)
                        offset += data.size.toLong()
                        // Progress is clamped because a reply may be longer than requested and
                        // push offset past size; for example, 3000 of 2000 bytes still reports
                        // 1.0.
                        onProgress?.invoke((offset.toDouble() / size.toDouble()).coerceIn(0.0, 1.0).toFloat())
                    }
                }
            }
            // The loop ends once offset is no longer below size, so this check fails only when a
            // reply overshot the expected total.
            if (offset == size) {
                return Success(output.toByteArray())
            }
            abortTransfer(channel, offset)
            return ProtocolFailure("size-mismatch", 0)
        } catch (exception: CancellationException) {
            // Clean up the interrupted transfer even though the coroutine is cancelled.
            withContext(NonCancellable) {
                abortTransfer(channel, offset)
            }
            throw exception
        }
    }

    // Called whenever a transfer stops before completing; this profile has nothing to clean up.
    suspend fun abortTransfer(channel: CommandChannel, transferred: Long) {
    }

    override val name: String
        get() = "CanonDownloadImageAction"
}
