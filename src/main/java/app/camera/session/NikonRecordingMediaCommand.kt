/*
 * Sends a media action built from the command code and 0; only when the response is 0x2001 is the
 * code stored as the manager's capture destination. The response is logged either way, and the
 * result says whether 0x2001 came back. The command needs no session and is cancellable but not
 * retryable.
 */
package app.camera.session

import app.camera.nikon.MediaAction
import app.channel.CommandChannel
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger

class NikonRecordingMediaCommand(
    val commandCode: Int,
    val session: NikonCameraManager,
    val label: String
) : PtpCommand {
    override val commandName: String = "NikonSetRecordingMedia"
    override val requiresSession: Boolean = false
    override val state: Priority = Priority.NORMAL
    override val isCancellable: Boolean = true
    override val isRetryable: Boolean = false

    override suspend fun execute(channel: CommandChannel): Boolean {
        val responseCode = MediaAction(commandCode, 0).execute(channel) as Int
        if (responseCode == 0x2001) {
            session.captureDestination = commandCode
        }
        FileLogger.i(
            "NikonCameraManager",
            "$label: D10B<-$commandCode response=0x${responseCode.toString(16)}"
        )
        return responseCode == 0x2001
    }
}
