/*
 * Sends one PTP operation with no data phase through the command channel and reports the outcome
 * both as the returned Boolean and through the callback. A thrown exception is logged and turned
 * into false for both, so callers get a plain yes or no instead of an exception.
 */
package canon

import camera.ptp.Access
import camera.ptp.DataDirection
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success
import com.example.paimalink.util.FileLogger
import app.channel.CommandChannel

internal class CanonCaptureCommand(
    private val callback: app.camera.session.FlagUpdateLambda
) : com.example.paimalink.camera.command.PtpCommand {
    private val tag = "CanonCaptureCommand"

    override val isCancellable: Boolean = true
    override val commandName: String = "CanonCaptureCommand"
    override val state: camera.ptp.Priority = camera.ptp.Priority.NORMAL

    override suspend fun execute(channel: CommandChannel): Boolean {
        return try {
            val result = channel.execute(
                PtpTransactionSpec(
                    opCode = 0x910F,
                    dataPhase = DataDirection.NONE,
                    timeoutMs = 5000,
                    retryPolicy = Access.DEVICE_BUSY
                )
            )

            // Any result that is not Success counts as failure, and its response code is logged as
            // four uppercase hex digits, so 0x2019 is written as "2019".
            val success = result is Success
            if (!success) {
                FileLogger.w(tag, "Canon TakePicture failed: 0x${"%04X".format(result.commandResult.responseCode)}")
            }
            callback(success)
            success
        } catch (exception: Exception) {
            FileLogger.e(tag, "Canon TakePicture failed", exception)
            callback(false)
            false
        }
    }

    override val requiresSession: Boolean
        get() = false
    
    override val isRetryable: Boolean
        get() = false

}
