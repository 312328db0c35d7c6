package app.query

import app.camera.session.CanonCameraManager
import app.camera.session.ObjectInfo
import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority

/** 读取一个对象的 ObjectInfo（GetObjectInfo）。 */
class CanonObjectInfoQuery(private val manager: CanonCameraManager, private val handle: Long) : Action {
    override val name = "CanonObjectInfoQuery"
    override val priority = Priority.NORMAL
    override fun encode() = "canon-object-info-$handle"

    override suspend fun execute(channel: CommandChannel): ObjectInfo = manager.getObjectInfo(channel, handle)
}
