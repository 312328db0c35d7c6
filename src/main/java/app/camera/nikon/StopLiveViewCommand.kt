/*
 * Stops live view in a fixed order. It sends the stop request, runs the caller's stop action, then
 * marks the shared session stopped and closed.
 */
package app.camera.nikon

import app.channel.CommandChannel
import app.format.awaitFrameResultWithDefaults
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand

class StopLiveViewCommand(
    private val session: LiveViewSession,
    private val stopAction: suspend (CommandChannel) -> Unit,
    private val onResult: suspend (Boolean) -> Unit
) : PtpCommand {

    override val state: Priority = Priority.NORMAL

    override val isCancellable: Boolean = true

    override suspend fun execute(channel: CommandChannel): Boolean {
        val response = awaitFrameResultWithDefaults(37378, 6, channel)
        stopAction(channel)
        // Session state is cleared whatever the reply was; only the result returned and passed to
        // onResult reflects response.isOk.
        session.state = SessionState.STOP
        session.liveViewOpen = false
        val ok = response.isOk
        onResult(ok)
        return ok
    }

    override val commandName: String = "NikonStopLiveViewCommand"
    override val requiresSession: Boolean = true
    override val isRetryable: Boolean = false
}
