/*
 * Reads one object's bytes from the session. Mode 0 uses the ORIGINAL load, and any other mode
 * uses the THUMBNAIL transfer. In SWITCHABLE_PTP_MTP connect mode, readiness checks wrap the read,
 * and a failed check becomes CameraTransportException(1).
 */
package app.camera.session

import app.camera.sony.ConnectMode
import app.camera.sony.LibraryObject
import app.camera.sony.ReadMode
import app.camera2.CameraTransportException

class ObjectDataReader(
    private val session: SonyCameraManager,
    private val handle: LibraryObject,
    private val mode: Int,
) {
    private suspend fun fetch(): ByteArray =
        if (mode == 0) session.loadObjectData(handle, ReadMode.ORIGINAL)
        else session.transferObjectData(handle, ReadMode.THUMBNAIL)

    suspend operator fun invoke(): ByteArray {
        if (session.connectMode != ConnectMode.SWITCHABLE_PTP_MTP) return fetch()
        // SWITCHABLE_PTP_MTP：读取前后各做一次检查，检查失败抛 CameraTransportException
        if (!session.checkEventsReady()) throw CameraTransportException(1)
        return try {
            fetch()
        } catch (e: Throwable) {
            // If the read fails and the readiness wait also fails, the transport exception
            // replaces the read's exception. Otherwise the read's exception is rethrown.
            if (!session.awaitSwitchableReady()) throw CameraTransportException(1)
            throw e
        }.also {
            if (!session.awaitSwitchableReady()) throw CameraTransportException(1)
        }
    }
}
