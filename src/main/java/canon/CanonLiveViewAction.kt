/*
 * Starts live view when kind is 0 and stops it otherwise via CommonUtils.sendBusyCheck, returning
 * the last write's success and the value written.
 */
package canon

import app.channel.CommandChannel
import app.helpers.CommonUtils
import camera.ptp.Action
import camera.ptp.Priority

internal class CanonLiveViewAction(
    private val profile: CanonProtocolProfile,
    private val mode: Int?,
    private val kind: Int,
) : Action {
    override val priority = Priority.HIGH
    override val isCancellable = true
    override fun encode(): String? = null

    override val name: String
        get() = if (kind == 0) "CanonStartLiveViewAction" else "CanonStopLiveViewAction"

    override suspend fun execute(channel: CommandChannel): LiveViewStateResult {
        if (kind == 0) {
            if (!profile.isEosMClassic) {
                if (!CommonUtils.sendBusyCheck(53681, 1, channel)) {
                    return LiveViewStateResult(false, mode ?: 0)
                }
                // ORs 2 into the mode: null or 1 gives 3, and 4 gives 6.
                val b = (mode ?: 1) or 2
                return LiveViewStateResult(CommonUtils.sendBusyCheck(53680, b, channel), b)
            }
            // EOS M classic skips the 53681 write and sends 3 for null or 2, else 8.
            val i = if ((mode ?: 2) != 2) 8 else 3
            return LiveViewStateResult(CommonUtils.sendBusyCheck(53680, i, channel), i)
        }
        if (!profile.isEosMClassic && !CommonUtils.sendBusyCheck(53681, 0, channel)) {
            return LiveViewStateResult(false, mode ?: 0)
        }
        // Only mode 3 writes 1 when stopping; anything else, including null, writes 0.
        val i = if (mode == 3) 1 else 0
        return LiveViewStateResult(CommonUtils.sendBusyCheck(53680, i, channel), i)
    }
}
