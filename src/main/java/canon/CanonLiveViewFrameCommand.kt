/*
 * Fetches one Canon live-view frame over the command channel, converts it to a display JPEG and
 * hands that JPEG, or null on failure, to the callback given at construction. The command runs at
 * high priority, can be cancelled, is never retried and needs no open session. Its Boolean result
 * reports whether a displayable frame reached the callback.
 */
package canon

import com.example.paimalink.common.CoroutineUtils
import app.channel.CommandChannel
import com.example.paimalink.camera.command.PtpCommand
import camera.ptp.Access
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.Success
import camera.ptp.PtpTransactionSpec
import com.example.paimalink.util.FileLogger
import kotlin.coroutines.cancellation.CancellationException

/** 获取一帧 Canon 实时取景图像，并把处理后的结果交给回调。 */
class CanonLiveViewFrameCommand (
    private val profile: CanonProtocolProfile,
    private val callback: suspend (ByteArray?) -> Unit
) : PtpCommand {
    override val state: Priority = Priority.HIGH
    override val isCancellable: Boolean = true
    override val isRetryable: Boolean = false
    override val requiresSession: Boolean = false
    override val commandName: String = "CanonGetLiveViewFrameCommand"

    private val logTag: String = commandName

    override suspend fun execute(channel: CommandChannel): Boolean {
        var nativeFrame: ByteArray? = null
        return try {
            val result = channel.execute(
                PtpTransactionSpec(
                    opCode = Canon.GET_LIVE_VIEW_IMAGE,
                    params = intArrayOf(0x200000, 0, 0),
                    dataPhase = DataDirection.IN,
                    timeoutMs = 5_000,
                    retryPolicy = Access.RECEIVE_ONLY
                )
            )

            // Only a Success that carries data yields a frame. Any other result leaves nativeFrame
            // null, so the callback gets null and execute returns false without entering the
            // catch.
            nativeFrame = (result as? Success)?.commandResult?.data
            val displayJpeg = nativeFrame?.let {
                // Cropping is requested only when the profile reports isEosMClassic.
                CoroutineUtils.toDisplayJpeg(it, useCrop = profile.isEosMClassic)
            }
            callback(displayJpeg)
            displayJpeg != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(logTag, "Canon live-view frame failed", e)
            callback(null)
            false
        }
    }
}
