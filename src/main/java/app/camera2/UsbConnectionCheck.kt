/*
 * Runs one of two connection steps for a camera session, chosen by kind. Kind 0 starts the legacy
 * handoff and records the returned identity and its connection time on the session. Any other kind
 * opens that recorded device, so it returns false unless kind 0 has succeeded first.
 */
package app.camera2

import app.mtp.fallback.PtpOwnershipToken

internal class UsbConnectionCheck(
    private val kind: Int,
    private val session: CameraSession
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> {
            val identity = session.cameraService.beginLegacyHandoff(session.cameraService.activeSession)
            if (identity == null) {
                null
            } else {
                session.connection = identity
                session.timestamp = identity.connectedAt
                PtpOwnershipToken(identity.deviceName.orEmpty(), identity.connectedAt)
            }
        }

        else -> {
            val identity = session.connection
            if (identity == null) {
                false
            } else {
                session.libraryManager.openDevice(identity.device)
            }
        }
    }
}
