/*
 * Chooses a session operation by kind: 0 restores the PTP session and yields Unit, any other value
 * returns beginLegacyHandoff's result.
 */
package app.transfer3

import app.camera.UsbCameraSession
import app.camera.session.CameraManager

internal class PhotoRefreshTask(
    val pageKey: UsbCameraSession,
    val store: CameraManager,
    val kind: Int
) {
    suspend fun run(): Any? =
        when (kind) {
            0 -> {
                pageKey.restorePtpSession(store)
                Unit
            }
            else -> pageKey.beginLegacyHandoff(store)
        }
}
