/*
 * Runs one of three camera requests, chosen by mode, as a queued action. The mode fixes the name
 * and priority when the action is built, and execute branches on it again. Mode 0 writes the
 * handle byte as the recording media value. Mode 1 lists the root handles for a storage. Every
 * other mode, not only 2, uses the 0x1007 handle listing.
 */
package app.camera.nikon

import app.camera.sony.PtpUtils
import app.camera.sony.parseUInt32Array
import app.camera.sony.sendCommand
import app.camera.sony.sendRequest
import app.camera.sony.SonyCommandType
import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.CameraHandoffException
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec

/**
 * 按 mode 区分的介质与对象句柄操作。
 * mode: 1=SonyPtpMtpRootHandles(0x923B), 2=SonyStandardObjectHandles(GetObjectHandles),
 * 其他=设置记录介质(SetDevicePropValue 0xD10B)
 */
internal class MediaAction(
    val handle: Int,
    val mode: Int
) : Action {

    private val qualifiedName = when (mode) {
        1 -> "SonyPtpMtpRootHandlesAction(${handle})"
        2 -> "SonyStandardObjectHandlesAction(${handle})"
        else -> {
            // This line is reached for every mode except 1 and 2. A handle other than 0 or 1 makes
            // construction throw IllegalArgumentException instead of failing later at execution.
            require(handle == 0 || handle == 1)
            "NikonSetRecordingMediaAction(${handle})"
        }
    }

    /**
     * This is true for every mode except 0, which is the branch that writes to the camera.
     */
    val isReadOnly: Boolean get() = mode != 0
    val target: String? get() = null
    override val priority: Priority = when (mode) {
        1, 2 -> SonyCommandType.PAGE_METADATA.priority
        else -> Priority.NORMAL
    }

    override val name: String get() = qualifiedName

    override suspend fun execute(channel: CommandChannel): Any? = when (mode) {
        // Returns the raw response code and leaves the success check to the caller.
        0 -> channel.execute(
            PtpTransactionSpec(
                opCode = 0x1016,
                params = intArrayOf(0xD10B),
                dataPhase = DataDirection.OUT,
                outboundData = byteArrayOf(handle.toByte()),
                timeoutMs = 30_000
            )
        ).commandResult.responseCode
        1 -> {
            // When the upper 16 bits are non-zero they become the storage id. 0x00010001 gives 1,
            // while 0x0005 is used as is.
            val storageId = if ((handle ushr 16) == 0) handle else (handle ushr 16)
            val data = sendRequest(
                channel,
                0x923B,
                intArrayOf(storageId),
                enforceSuccess = true
            ) ?: throw CameraHandoffException("923b_response", "missing data")
            PtpUtils.parseRootHandles(data)
        }
        else -> {
            val data = sendCommand(
                channel,
                "standard_mtp_handles_transport",
                0x1007,
                intArrayOf(handle, 0x0000_0000, 0x0000_0000)
            )
            // Missing data gives an empty list instead of an exception, unlike mode 1.
            if (data == null) {
                emptyList<Long>()
            } else {
                // Each value is widened as unsigned, so 0xFFFFFFFF becomes 4294967295 instead of
                // -1.
                parseUInt32Array(data, 100_000)
                    .map { it.toLong() and 0xFFFF_FFFFL }
            }
        }
    }
}
