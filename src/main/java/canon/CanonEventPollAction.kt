package canon

import app.channel.CommandChannel
import camera.ptp.Action
import camera.ptp.Priority
import camera.ptp.PtpTransactionSpec
import camera.ptp.Success

/** 一次 Canon GetEvent（0x9116）轮询；载荷含事件记录时交给 [onEvents]。 */
internal class CanonEventPollAction(private val onEvents: (ByteArray) -> Unit) : Action {
    override val name = "CanonEventPollAction"
    override val priority = Priority.LOW
    override fun encode() = "canon-event-poll"

    override suspend fun execute(channel: CommandChannel): Boolean {
        val data = (channel.execute(PtpTransactionSpec(0x9116, timeoutMs = 5000)) as? Success)?.commandResult?.data
            ?: return false
        if (parseEvents(data).records.isEmpty()) return false
        onEvents(data)
        return true
    }
}
