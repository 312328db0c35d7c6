/*
 * Groups session-level actions sent to the camera over a CommandChannel. CloseSession runs two
 * transactions in fixed order, the 0xD10B write and then 0x1003. It logs a failed response but
 * never stops on one, and it returns both response codes. QueryStorageInfo sends one 0x1005 query
 * per storage id and collects whatever the parser accepts.
 */
package app.camera.nikon

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.CommandResult
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import canon.PtpDeviceInfoParser
import com.example.paimalink.util.FileLogger

/**
 * 尼康相机会话内的操作。
 */
internal sealed class NikonSessionAction(
    override val name: String,
    override val priority: Priority = Priority.NORMAL,
    override val isMultiStep: Boolean = false
) : Action {

    override fun encode(): String? = null

    /**
     * 关闭尼康会话：
     * 1. 先发送 SetDevicePropValue，将属性 0xD10B 设为 0。
     *
     * 2. 发送 CloseSession — 不管该属性写入是否成功都继续执行。
     */
    object CloseSession : NikonSessionAction("NikonCloseSessionAction") {
        override suspend fun execute(channel: CommandChannel): Any? {
            // Step 1: write 0 to property 0xD10B.
            val setPropResult = channel.execute(
                PtpTransactionSpec(
                    opCode = 0x1016,
                    params = intArrayOf(0xD10B),
                    dataPhase = DataDirection.OUT,
                    outboundData = byteArrayOf(0),
                    timeoutMs = 30000
                )
            ).commandResult
            // A failed write only logs its response code; the close below is sent regardless.
            if (!setPropResult.isOk) {
                FileLogger.w(
                    "NikonCloseSessionAction",
                    "关闭前D10B<-0失败: 0x%04X; 继续CloseSession"
                        .format(setPropResult.responseCode)
                )
            }

            // Step 2: CloseSession — best-effort; continue even if the property write failed.
            val closeResult = channel.execute(
                PtpTransactionSpec(
                    opCode = 0x1003,
                    dataPhase = DataDirection.NONE,
                    timeoutMs = 30000
                )
            ).commandResult
            val closeCode = closeResult.responseCode
            if (!closeResult.isOk) {
                FileLogger.w(
                    "NikonCloseSessionAction",
                    "Nikon CloseSession失败: 0x%04X; 继续本地关闭"
                        .format(closeCode)
                )
            }

            // vendorCloseResponse carries the property write's code, not a close response, so
            // callers see both outcomes even when both failed.
            return SessionCloseResult(
                vendorCloseResponse = setPropResult.responseCode,
                closeSessionResponse = closeCode
            )
        }
    }

    /**
     * Query StorageInfo for each storage ID to get storage details.
     */
    data class QueryStorageInfo(
        val storageIds: List<Int>
    ) : NikonSessionAction("NikonStorageInfoAction", isMultiStep = true) {
        override suspend fun execute(channel: CommandChannel): Any? {
            return buildList {
                for (sid in storageIds) {
                    val result = ObjectQueryAction(
                        0x1005,
                        intArrayOf(sid)
                    ).execute(channel) as CommandResult
                    // Ids are queried one after another. A failed query, missing data or a null
                    // parse result drops that id, so the list can be shorter than storageIds, and
                    // it is empty for an empty input.
                    if (result.isOk) {
                        result.data?.let { bytes -> PtpDeviceInfoParser.parse(bytes, sid)?.let { add(it) } }
                    }
                }
            }
        }
    }
}
