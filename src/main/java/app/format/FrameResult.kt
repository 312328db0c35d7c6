package app.format

import app.channel.CommandChannel
import camera.ptp.CommandResult
import camera.ptp.DataDirection
import camera.ptp.PtpTransactionSpec

/** Sends one PTP operation and returns its result, whatever the response code. */
suspend fun awaitFrameResult(
    channel: CommandChannel,
    opCode: Int,
    params: IntArray = intArrayOf(),
    direction: DataDirection = DataDirection.IN,
): CommandResult = channel.execute(PtpTransactionSpec(opCode = opCode, params = params, dataPhase = direction)).commandResult

/** [awaitFrameResult] with its parameters and direction left at their defaults ([defaults] is the mask of those left out). */
suspend fun awaitFrameResultWithDefaults(opCode: Int, defaults: Int = 6, channel: CommandChannel): CommandResult =
    awaitFrameResult(channel, opCode)
