package app.camera.session

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success

/**
 * GetStorageIDs（0x1004）。带会话管理器时返回存储 ID 列表（失败抛出）；
 * 不带时只作传输探测，返回相机是否正常应答。
 */
class CanonStorageListQuery(private val manager: CanonCameraManager? = null) : Action {
    override val name = "CanonStorageListQuery"
    override val priority = Priority.NORMAL

    override suspend fun execute(channel: CommandChannel): Any {
        val result = channel.execute(PtpTransactionSpec(0x1004, timeoutMs = 5000))
        if (manager == null) return result is Success
        return CameraManager.parseUint32Array(manager.extractPayload(result, "GetStorageIDs")).map { it.toLong() and 0xFFFFFFFFL }
    }
}
