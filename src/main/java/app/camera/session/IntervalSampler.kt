/*
 * Each call runs a DirectoryObjectsAction on the Sony manager, built from the fixed channel id
 * plus the given index and timestamp.
 */
package app.camera.session

import app.camera.sony.DirectoryObjectsAction

class IntervalSampler(
    private val channelId: Int,
    private val owner: SonyCameraManager,
) {
    suspend operator fun invoke(timestamp: Long, index: Int): Any? {
        val pattern = DirectoryObjectsAction(channelId, index, timestamp)
        return owner.executeCommand(pattern)
    }
}
