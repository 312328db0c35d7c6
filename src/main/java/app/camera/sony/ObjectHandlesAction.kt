/*
 * Collects object handles as an Action. It sends 0x9805 and keeps the distinct handles of entries
 * whose code is 0xDC07 as directories. For each directory and each of the two handle codes, it
 * then sends 0x1007 and merges the returned uint32 handles into an insertion-ordered set. A
 * request that returns null is skipped, and the result is capped at 100000 handles.
 */
package app.camera.sony

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority

class ObjectHandlesAction(
    val deviceId: Int
) : Action {
    val handleCodes: IntArray = intArrayOf(0x3801, 0xB101)
    override val name: String = "SonySwitchableObjectHandlesAction($deviceId)"
    val isSupported: Boolean = true
    override val priority: Priority = SonyCommandType.PAGE_METADATA.priority
    val note: String? = null

    // Lists the association objects first, then asks for the handles of each format inside every one of them.
    override suspend fun execute(channel: CommandChannel): List<Long> {
        val response = sendRequest(
            channel,
            0x9805,
            intArrayOf(0, 0x3001, 0xDC07, 0, 1)
        ) ?: return emptyList()
        // Taking distinct handles keeps a directory listed twice from being queried twice.
        val directories = PtpUtils.parseDevicePropertyList(response)
            .asSequence()
            .filter { it.code == 0xDC07 }
            .map { it.handle }
            .distinctBy { it }
            .toList()
        val handles = LinkedHashSet<Long>()
        for (directory in directories) {
            for (handleCode in handleCodes) {
                val data = sendRequest(
                    channel,
                    0x1007,
                    intArrayOf(deviceId, handleCode, directory)
                ) ?: continue
                // The limit shrinks as the set grows, so a reply whose count exceeds the room left
                // throws from parseUInt32Array instead of being truncated.
                for (handle in parseUInt32Array(data, 100000 - handles.size)) {
                    // The mask reads the signed Int as unsigned, so -1 becomes 4294967295.
                    handles.add(handle.toLong() and 0xffffffffL)
                }
                if (handles.size >= 100000) {
                    return handles.take(100000)
                }
            }
        }
        return handles.toList()
    }
}
