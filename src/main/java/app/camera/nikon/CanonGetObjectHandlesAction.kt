/*
 * Queues a cancellable, normal-priority action that hands the listing of object handles for one
 * storage ID to the Canon camera manager, on the given channel.
 */
package app.camera.nikon

import app.camera.session.CanonCameraManager
import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority

internal class CanonGetObjectHandlesAction(
    private val manager: CanonCameraManager,
    private val storageId: Int
) : Action {

    override val priority: Priority = Priority.NORMAL

    override val isCancellable: Boolean = true

    override suspend fun execute(channel: CommandChannel): Any =
        manager.getObjectHandles(channel, storageId)

    override val name: String get() = "CanonGetObjectHandlesAction"
}
