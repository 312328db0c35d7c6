/*
 * Finds every object handle grouped with a target handle. It first fetches a count-prefixed,
 * little-endian handle list for the given storage and buckets the handles by their upper 16 bits.
 * It then queries only the first handle of each bucket, in insertion order, one transaction per
 * bucket on the same channel. A whole bucket is returned as unsigned longs when the first four
 * reply bytes equal targetHandle.
 */
package app.camera.nikon

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.DataDirection
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class OldCameraGetHandlesAction(
    private val targetHandle: Int,
    private val storageIds: Int
) : Action {

    override val priority: Priority = Priority.NORMAL

    override val isCancellable: Boolean = true

    override suspend fun execute(channel: CommandChannel): Any {
        val handlesResponse = channel.execute(
            PtpTransactionSpec(
                opCode = 4103,
                params = intArrayOf(-1, storageIds, 0),
                dataPhase = DataDirection.IN,
                timeoutMs = 30_000
            )
        ).commandResult

        val handles = mutableListOf<Int>()
        val handlesData = handlesResponse.data
        // Any reply that is not OK, or is shorter than the 4-byte count, yields an empty list, and
        // so no queries.
        if (handlesData != null && handlesResponse.isOk && handlesData.size >= 4) {
            val buffer = ByteBuffer.wrap(handlesData).order(ByteOrder.LITTLE_ENDIAN)
            val count = buffer.int
            // A count outside 0..100000, or one larger than the remaining bytes allow, discards
            // the whole list rather than reading part of it; for example, a count of 3 needs 12
            // more bytes.
            if (count in 0..100000 && buffer.remaining() >= count * 4) {
                repeat(count) {
                    handles += buffer.int
                }
            }
        }

        // Group handles by their upper 16 bits, skipping group 0
        val handleGroups = LinkedHashMap<Int, MutableList<Int>>()
        handles.forEach { handle ->
            val key = handle and 0xFFFF.inv()
            if (key != 0) {
                handleGroups.getOrPut(key) { mutableListOf() }.add(handle)
            }
        }

        val matchedHandles = mutableListOf<Long>()
        handleGroups.values
            .mapNotNull { group -> group.firstOrNull()?.let { it to group } }
            .forEach { (candidate, group) ->
                val infoResponse = channel.execute(
                    PtpTransactionSpec(
                        opCode = 4104,
                        params = intArrayOf(candidate),
                        dataPhase = DataDirection.IN,
                        timeoutMs = 30_000
                    )
                ).commandResult
                // A failed or short reply gives null, which never equals targetHandle, so that
                // bucket is skipped.
                val responseHandle = infoResponse.data?.takeIf { infoResponse.isOk && it.size >= 4 }?.let {
                    ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int
                }
                if (responseHandle == targetHandle) {
                    // Masked to unsigned, so handle -1 becomes 4294967295.
                    matchedHandles.addAll(group.map { it.toLong() and 0xFFFFFFFFL })
                }
            }

        return matchedHandles
    }

    override val name: String get() = "NikonOldCameraGetHandlesAction"
}
