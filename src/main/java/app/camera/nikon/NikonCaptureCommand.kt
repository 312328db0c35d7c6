/*
 * Builds and sends one capture operation for each execute call. It picks vendor operations 0x9207,
 * 0x90C0 or 0x90CB, or the plain 0x100E, from the supported operation set, the request id and
 * whether a capture is already in progress. The injected lambdas supply that state and receive the
 * outcome: onProgress gates the vendor operations, storeCapturePhase records a phase, and
 * softLockHandler takes a busy 0x100E. resultHandler gets the success flag on every other path.
 * Once the 0x100E fallback is chosen, the instance keeps using it.
 */
package app.camera.nikon

import app.channel.CommandChannel
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import com.example.paimalink.camera.command.PtpCommand
import kotlinx.coroutines.delay

internal class NikonCaptureCommand(
    private val operations: Set<Int>,
    private val storeRequestId: () -> Int,
    private val isCaptureInProgress: () -> Boolean,
    private val storeCapturePhase: () -> Unit,
    private val onProgress: suspend (CommandChannel) -> Boolean,
    private val softLockHandler: (NikonCaptureCommand) -> Unit,
    private val resultHandler: suspend (Boolean) -> Unit
) : PtpCommand {
    private val priority = Priority.NORMAL

    companion object {
        /** Response codes after which 0x9207 is sent again. */
        private val IGNORED_CODES = setOf(
            0x2019,
            0xA004,
            0xA207,
        )
    }

    /**
     * Sticky for the life of the instance: only the fallback branch sets it, and from then on
     * every later call uses 0x100E.
     */
    private var firstPressCompleted = false

    override val commandName: String = "NikonCaptureCommand"

    override val state: Priority get() = priority

    override val isCancellable: Boolean = true

    override val isRetryable: Boolean = false

    override suspend fun execute(channel: CommandChannel): Boolean {
        val requestId = storeRequestId()
        val captureInProgress = isCaptureInProgress()
        val isFirstPress = !captureInProgress
        val operationCode: Int
        val parameterValues: IntArray

        if (firstPressCompleted) {
            // Plain InitiateCapture once the fallback has been chosen
            parameterValues = intArrayOf(0, 0)
            operationCode = 0x100E
        } else if (operations.contains(0x9207)) {
            operationCode = 0x9207
            parameterValues = if (isFirstPress) intArrayOf(-2, requestId) else intArrayOf(-1, requestId)
        } else if (requestId == 1 &&
            (operations.contains(0x90C0) ||
                    operations.contains(0x90CB))
        ) {
            // Example: requestId 1 with no capture in progress and both codes supported gives
            // 0x90CB with no parameters; with a capture in progress it gives 0x90C0 with parameter
            // -1.
            operationCode = if (isFirstPress && operations.contains(0x90CB))
                0x90CB else 0x90C0
            parameterValues = if (operationCode == 0x90CB) intArrayOf() else intArrayOf(-1)
        } else if (requestId == 0 ||
            (requestId != 1 && (operations.contains(0x90C0) || operations.contains(0x90CB)))
        ) {
            // Capture-only fallback
            parameterValues = intArrayOf(0, 0)
            operationCode = 0x100E
            // Reached for requestId 0, or for any id other than 1 when 0x90C0 or 0x90CB is
            // supported. When none of these hold, for example id 5 with no vendor codes, the else
            // branch reports failure.
            firstPressCompleted = true
        } else {
            resultHandler(false)
            return false
        }

        // Vendor operations wait on onProgress first; a false result aborts before anything is
        // sent.
        if (operationCode != 0x100E) {
            if (!onProgress(channel)) {
                resultHandler(false)
                return false
            }
        }

        if (operationCode in setOf(0x90C0, 0x90CB) && captureInProgress) {
            storeCapturePhase()
        }

        var response = channel.execute(
            PtpTransactionSpec(
                opCode = operationCode,
                params = parameterValues,
                dataPhase = DataDirection.NONE
            )
        ).commandResult.responseCode

        // A 0x2019 response to 0x100E hands this command to softLockHandler and returns true
        // without calling resultHandler.
        if (operationCode == 0x100E && response == 0x2019) {
            softLockHandler(this)
            delay(20L)
        } else {
            if (operationCode == 0x9207 && response in IGNORED_CODES) {
                // Resends at most 100 times, 20 ms apart, so the wait stays near two seconds plus
                // transaction time; the last response received decides the result.
                val maxPolls = 100
                var pollCount = 0
                while (pollCount < maxPolls &&
                    response in IGNORED_CODES
                ) {
                    pollCount++
                    delay(20L)
                    response = channel.execute(
                        PtpTransactionSpec(
                            opCode = operationCode,
                            params = parameterValues,
                            dataPhase = DataDirection.NONE
                        )
                    ).commandResult.responseCode
                }
            }

            // Only 0x2001 counts as success.
            val isOk = response == 0x2001
            resultHandler(isOk)
            return isOk
        }
        return true
    }

    override val requiresSession: Boolean = false
}
