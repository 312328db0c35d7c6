/*
 * Adapts one PhonePresenceHeartbeat job into a suspend function of a scope, with kind choosing
 * which job runs.
 */
package app.camera3

import kotlinx.coroutines.CoroutineScope
import app.transfer2.TransferV2Client
import app.camera3.PhonePresenceHeartbeat.ProbeRejected

class TransferCoroutine(
    private val parent: PhonePresenceHeartbeat,
    private val kind: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Kind 0 returns ProbeRejected without sending once safetyCheckPassed is set, and every
        // other kind returns Unit.
        return when (kind) {
            0 -> {
                if (parent.safetyCheckPassed) {
                    parent.recordRejectedProbe()
                    return ProbeRejected
                }
                parent.sendHeartbeat(parent.lastRttMs)
            }
            1 -> {
                TransferV2Client.checkTransferStatus(
                    parent.appContext,
                    parent.serverUrl
                )
                Unit
            }
            else -> {
                parent.runHeartbeatLoop()
                Unit
            }
        }
    }
}
