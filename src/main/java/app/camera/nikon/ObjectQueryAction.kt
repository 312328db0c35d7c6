/*
 * Runs one PTP transaction with a caller-chosen operation code and parameters, reading a data
 * phase from the camera. It returns the command result as a cancellable, normal-priority action.
 */
package app.camera.nikon

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec

internal class ObjectQueryAction(
    private val opCode: Int,
    private val params: IntArray
) : Action {

    override val priority: Priority = Priority.NORMAL

    override val isCancellable: Boolean = true

    override suspend fun execute(channel: CommandChannel): Any =
        channel.execute(
            PtpTransactionSpec(
                opCode = opCode,
                params = params,
                dataPhase = DataDirection.IN
            )
        ).commandResult

    /**
     * The name stays fixed whatever opCode is given.
     */
    override val name: String = "NikonObjectQueryAction"
}
