/*
 * Pairs an id with a read session; matches needs an equal id and a session that is current for the
 * service's active session.
 */
package app.camera3

import app.camera.CameraReadSession
import app.camera.UsbCameraSession

data class GalleryReadAttempt(
        val id: Int,
        val session: CameraReadSession
    ) {
        fun matches(id: Int, service: UsbCameraSession): Boolean =
            this.id == id && session.isCurrent(service.activeSession)
    }
