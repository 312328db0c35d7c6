/*
 * Defines the PTP actions that run over a CommandChannel. RecordHandles sends one GetDeviceInfo
 * transaction and passes back its command result. GetStorageIds reads the camera's storage IDs and
 * decodes them into a list of ints. When the camera profile enables the new command sequence, it
 * first tries a short request and uses that answer if it has data. Otherwise it falls back to a
 * long request whose payload is unpacked through the camera manager.
 */
package app.camera.session

import app.channel.CommandChannel
import camera.ptp.Access
import camera.ptp.Action
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success

/**
 * Sealed, so the actions in this hierarchy are fixed to the subclasses declared here.
 */
internal sealed class CanonGetDeviceInfoAction : Action {

    object RecordHandles : CanonGetDeviceInfoAction() {
        override val name: String get() = "CanonGetDeviceInfoAction"
        override val priority: Priority get() = Priority.HIGH
        fun getErrorMessage() = null
        override val isCancellable: Boolean get() = false

        /**
         * Returns commandResult from whatever the channel hands back, without going through
         * extractPayload as GetStorageIds does, so callers get the raw result.
         */
        override suspend fun execute(channel: CommandChannel): Any? {
            val result = channel.execute(
                PtpTransactionSpec(
                    // PTP GetDeviceInfo
                    opCode = 0x1001,
                    dataPhase = DataDirection.IN,
                    timeoutMs = 5000,
                    retryPolicy = Access.RECEIVE_ONLY
                )
            )
            return result.commandResult
        }
    }

    class GetStorageIds(
        private val cameraManager: CanonCameraManager
    ) : CanonGetDeviceInfoAction() {
        override val name: String get() = "CanonGetStorageIdsAction"
        override val priority: Priority get() = Priority.NORMAL
        fun getErrorMessage() = null
        override val isCancellable: Boolean get() = true

        override suspend fun execute(channel: CommandChannel): List<Int> {
            // The fast attempt has a 3000 ms limit. If its response is not a Success, or it
            // carries no data, control drops to the 30000 ms request below. A failed fast attempt
            // can therefore add about 3 s before the slow one starts.
            if (cameraManager.profile.useNewCommandSequence) {
                val fast = channel.execute(
                    PtpTransactionSpec(
                        // PTP GetStorageIDs
                        opCode = 0x1004,
                        dataPhase = DataDirection.IN,
                        timeoutMs = 3000
                    )
                )
                val fastData = (fast as? Success)?.commandResult?.data
                if (fastData != null) return CameraManager.parseUint32Array(fastData)
            }
            val result = channel.execute(
                PtpTransactionSpec(
                    // PTP GetStorageIDs
                    opCode = 0x1004,
                    dataPhase = DataDirection.IN,
                    timeoutMs = 30000
                )
            )
            // The "GetStorageIDs" label goes to extractPayload along with the result; how a failed
            // result is handled is decided there.
            val data = cameraManager.extractPayload(result, "GetStorageIDs")
            return CameraManager.parseUint32Array(data)
        }
    }
}
