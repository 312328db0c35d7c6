/*
 * Passes the owner's camera service command stream to a SessionFlowCollector and lets callers
 * force a disconnect.
 */
package app.camera3

import app.camera.ConnectionState

/**
 * Observes the camera service owned by [owner].
 */
internal class ConnectionWatcher(private val owner: UsbConnectionHandler) {

    suspend fun collectState() {
        owner.cameraService.commandChannel.collect(SessionFlowCollector(2, owner))
    }

    suspend fun disconnectAndAwait() {
        // Disconnects with TRANSPORT_DEAD and suspends until the returned result completes; if
        // disconnect returns null, it returns at once.
        owner.cameraService.disconnect(ConnectionState.TRANSPORT_DEAD)?.await()
    }
}
