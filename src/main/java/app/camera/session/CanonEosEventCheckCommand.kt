/*
 * Polls a Canon EOS camera for pending events with one PTP transaction, and passes any event data
 * it gets to the session manager. The command records the session generation when it is built.
 * Before sending anything, execute compares that value with the current generation and checks
 * whether the transport is dead, so a command queued before a reconnect does nothing. The result
 * is true when the call succeeds or the camera is busy, and false when the check is skipped, on
 * any other response code, or on an error.
 */
package app.camera.session

import app.channel.CommandChannel
import camera.ptp.Access
import camera.ptp.DataDirection
import camera.ptp.PtpTransactionSpec
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import kotlin.coroutines.cancellation.CancellationException

/** Canon EOS event check, skipped when the session generation changed or the transport is dead */
class CanonEosEventCheckCommand(
    val session: CanonCameraManager
) : PtpCommand {

    /**
     * This is read once, at construction. For example, a command built at generation 3 that runs
     * after the session moved to 4 is skipped.
     */
    val eventGeneration = session.generation
    override val state: Priority = Priority.LOW
    override val requiresSession: Boolean = false
    override val isCancellable: Boolean = true
    override val isRetryable: Boolean = false

    override suspend fun execute(transport: CommandChannel): Boolean {
        if (eventGeneration != session.generation || session.isTransportDead()) {
            FileLogger.i(TAG, "跳过旧代际 Canon 事件检查: eventGeneration=$eventGeneration, currentGeneration=${session.generation}, transportDead=${session.isTransportDead()}")
            return false
        }

        return try {
            val response = transport.execute(
                // EOS event check operation
                PtpTransactionSpec(
                    opCode = 0x9116,
                    dataPhase = DataDirection.IN,
                    timeoutMs = 5000,
                    retryPolicy = Access.RECEIVE_ONLY
                )
            ).commandResult
            when (response.responseCode) {
                0x2001 -> {
                    // Null or empty data is ignored, so handleEvents only ever receives a
                    // non-empty payload.
                    response.data?.takeIf { it.isNotEmpty() }?.let { session.handleEvents(it) }
                    true
                }
                0x2019 -> {
                    FileLogger.v(TAG, "Canon相机忙碌中")
                    true
                }
                0xAF46 -> {
                    FileLogger.v(TAG, "Canon错误码0xAF46")
                    false
                }
                else -> {
                    FileLogger.v(TAG, "EosEventCheck响应: 0x${String.format("%04X", response.responseCode)}")
                    false
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it reaches the caller instead of being reported as
            // a failed check.
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "EosEventCheck命令失败", e)
            false
        }
    }

    override val commandName: String = "CanonEosEventCheckCommand"

    private companion object {
        private const val TAG = "CanonEosEventCheckCommand"
    }
}
