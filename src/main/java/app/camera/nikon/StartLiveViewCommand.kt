/*
 * Starts live view in steps. It marks the shared session as starting, runs the caller's start
 * action, then decides readiness from a status read or, failing that, from two polling loops. It
 * records the outcome in the session and can read a 16-bit value to set the threshold that
 * LiveViewSession compares against. It reports readiness through onResult before returning it.
 */
package app.camera.nikon

import app.channel.CommandChannel
import app.format.awaitFrameResult
import app.format.awaitFrameResultWithDefaults
import camera.ptp.DataDirection
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import kotlinx.coroutines.delay

class StartLiveViewCommand(
    private val session: LiveViewSession,
    private val awaitResponse: Boolean,
    private val startAction: suspend (CommandChannel) -> Unit,
    private val onResult: suspend (Boolean) -> Unit
) : PtpCommand {

    override val state: Priority = Priority.NORMAL

    override val isCancellable: Boolean = true

    override suspend fun execute(channel: CommandChannel): Boolean {
        session.state = SessionState.STARTING
        startAction(channel)

        val statusResponse =
            awaitFrameResult(channel, 4117, intArrayOf(53666), DataDirection.IN)
        // A nonzero first status byte counts as ready, and the || then skips the slower polling
        // path entirely.
        val ready =
            (statusResponse.isOk && (statusResponse.data?.firstOrNull()?.toInt() ?: 0) != 0) ||
                waitForLiveViewReady(channel)

        session.state = when {
            !ready -> SessionState.STOP
            // PAUSED survives only if it was set during startAction or the polling, because this
            // method set STARTING first.
            session.state == SessionState.PAUSED -> SessionState.PAUSED
            else -> SessionState.STARTED
        }
        // liveViewOpen becomes true even when ready is false.
        session.liveViewOpen = true

        if (awaitResponse) {
            val thresholdResponse =
                awaitFrameResult(channel, 4117, intArrayOf(53684), DataDirection.IN)
            val bytes = thresholdResponse.data
            if (thresholdResponse.isOk && bytes != null && bytes.size >= 2) {
                // Little-endian 16-bit value, lowered by a fifth (at least 1)
                val threshold = (bytes[0].toInt() and 0xFF) or
                    ((bytes[1].toInt() and 0xFF) shl 8)
                // For example, bytes 0xF4 0x01 give 500, stored as 500 - 100 = 400; a value of 3
                // gives 3 - 1 = 2, because the floor of 1 applies.
                session.threshold = threshold - maxOf(threshold / 5, 1)
            }
        }

        onResult(ready)
        return ready
    }

    private suspend fun waitForLiveViewReady(channel: CommandChannel): Boolean {
        var response = awaitFrameResultWithDefaults(37377, 6, channel)
        var busyAttempts = 0
        // Retry while the camera answers 40964, at most 100 times
        while (response.responseCode == 40964 && busyAttempts < 100) {
            busyAttempts++
            delay(20L)
            response = awaitFrameResultWithDefaults(37377, 6, channel)
        }
        // After up to 100 retries 20 ms apart, only 8193 lets the second poll run.
        if (response.responseCode != 8193) {
            return false
        }

        var checker = 0
        response = awaitFrameResultWithDefaults(37064, 6, channel)
        // This loop gives up after 100 waits while the reply stays 8217 or 41472. Any other code
        // ends the wait as ready.
        while (response.responseCode == 8217 || response.responseCode == 41472) {
            delay(20L)
            checker++
            if (checker >= 100) {
                return false
            }
            response = awaitFrameResultWithDefaults(37064, 6, channel)
        }
        return true
    }

    override val commandName: String = "NikonStartLiveViewCommand"
    override val requiresSession: Boolean = true
    override val isRetryable: Boolean = false
}
