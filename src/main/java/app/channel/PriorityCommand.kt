/*
 * Wraps a queued PtpCommand together with its priority, completion handle, generation and
 * submission sequence so that commands can be sorted. compareTo puts the lower priority ordinal
 * first and breaks ties with submitOrder, so commands of equal priority run first in, first out.
 * For example, ordinal 0 with order 7 comes before ordinal 1 with order 2. submitTime plays no
 * part in ordering.
 */
package app.channel

import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import kotlinx.coroutines.CompletableDeferred

data class PriorityCommand(
    @JvmField
    val command: PtpCommand,
    @JvmField
    val priority: Priority,
    @JvmField
    val deferred: CompletableDeferred<Any?>,
    @JvmField
    val clearGeneration: Int,
    @JvmField
    val submitOrder: Long,
    @JvmField
    val submitTime: Long = System.currentTimeMillis(),
) : Comparable<PriorityCommand> {

    override fun compareTo(other: PriorityCommand): Int {
        val priorityDiff = priority.ordinal.compareTo(other.priority.ordinal)
        return if (priorityDiff != 0) {
            priorityDiff
        } else {
            submitOrder.compareTo(other.submitOrder)
        }
    }
}
