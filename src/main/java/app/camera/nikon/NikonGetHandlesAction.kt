/*
 * Gathers object handles from every listed folder into one list of Long. Each folder goes either
 * through OldCameraGetHandlesAction or through a direct 0x1007 query whose reply is parsed here.
 * Folders are visited in order and their handles appended, so a failed or too-short reply just
 * adds nothing.
 */
package app.camera.nikon

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.CommandResult
import camera.ptp.Priority
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 从尼康相机检索对象句柄，对每个文件夹句柄：
 *
 * **[useSingleCall] = true**：
 *   通过 [OldCameraGetHandlesAction] 获取该文件夹的句柄。
 *
 * **[useSingleCall] = false**：
 *   发送 GetObjectHandles(storageId, folder, 0) 并解析返回的句柄列表。
 */
internal class NikonGetHandlesAction(
    private val storageId: Int,
    private val folderHandles: List<Int>,
    private val useSingleCall: Boolean
) : Action {

    override val name = "NikonGetHandlesAction"
    override val priority = Priority.NORMAL
    override val isMultiStep: Boolean = true

    override fun encode(): String? = null

    override suspend fun execute(channel: CommandChannel): Any? {
        return buildList<Long> {
            for (folder in folderHandles.toList()) {
                if (useSingleCall) {
                    val r = OldCameraGetHandlesAction(storageId, folder)
                        .execute(channel) as Collection<Long>
                    addAll(r)
                } else {
                    val r = ObjectQueryAction(
                        0x1007,
                        intArrayOf(storageId, folder, 0)
                    ).execute(channel) as CommandResult
                    val rawData = r.data
                    // Fewer than 4 bytes cannot hold the count field, so such replies are skipped.
                    if (rawData != null && r.isOk && rawData.size >= 4) {
                        parseHandles(rawData, this)
                    }
                }
            }
        }
    }

    /** 从小端格式 [count: uint32][handle: uint32]... 解析句柄 */
    private fun parseHandles(bytes: ByteArray, out: MutableList<Long>) {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val count = buffer.int
        // Rejects counts larger than the remaining bytes allow. A 12-byte payload leaves 8 bytes
        // after the count, so count 2 is read while count 3 adds nothing.
        if (count < 0 || count > buffer.remaining() / 4) return
        // Masking keeps handles unsigned, so bytes FF FF FF FF become 4294967295 rather than -1.
        repeat(count) { out.add(buffer.int.toLong() and 0xFFFFFFFFL) }
    }
}
