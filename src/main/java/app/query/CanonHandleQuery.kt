package app.query

import app.camera.session.CanonCameraManager
import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority

/** 列出一个存储中的对象句柄（GetObjectHandles）。 */
class CanonHandleQuery(private val manager: CanonCameraManager, private val storageId: Int) : Action {
    override val name = "CanonHandleQuery"
    override val priority = Priority.NORMAL

    override suspend fun execute(channel: CommandChannel): List<Long> = manager.getObjectHandles(channel, storageId)
}
