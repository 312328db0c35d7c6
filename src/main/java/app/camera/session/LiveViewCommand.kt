/*
 * Wraps a LiveViewFrameCommand as a cancellable, non-retryable, normal-priority PtpCommand that
 * needs no session. It always resets the manager's busy flag once the handler returns or throws.
 */
package app.camera.session

import app.camera.nikon.LiveViewFrameCommand
import app.channel.CommandChannel
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand

internal class LiveViewCommand(
    private val handler: LiveViewFrameCommand,
    private val host: NikonCameraManager,
) : PtpCommand {
    override val state: Priority = Priority.NORMAL

    override val isRetryable: Boolean = false

    override val isCancellable: Boolean = true

    override val requiresSession: Boolean = false

    override val commandName: String = "NikonGetLiveViewAction"

    override suspend fun execute(channel: CommandChannel): Boolean = try {
        handler.execute(channel)
    } finally {
        host.busy.set(false)
    }
}
