/*
 * A FlowCollector whose behaviour depends on kind. Kind 0 casts each emission to a PrivaRioEvent
 * and forwards it to handleEvent. Any other kind treats emissions as frame-source states, records
 * each one on the owner and adjusts the print state on transitions.
 */
package app.pages

import app.booth.PrintState
import app.camera4.Frame
import app.camera4.IdleState
import app.camera4.FramePaused
import app.camera4.FrameState
import app.privario.ui.PrivaRioEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class StateCollector(
    private val owner: PrivaRioViewModel2,
    private val kind: Int = 0,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> owner.handleEvent(value as PrivaRioEvent)
            else -> {
                val current = value as FrameState
                // Reads the previous source state before the new one is stored, so a transition
                // can be detected below.
                val sourceChanged = owner.sourceState.value
                owner.sourceState.value = current
                when (current) {
                    // When the source pauses or goes idle, a running print job is cancelled, and
                    // the state drops its job and busy flag; states that are not PrintState pass
                    // through unchanged.
                    FramePaused, IdleState -> {
                        if ((owner.state.value as? PrintState)?.job != null) {
                            owner.pendingJob?.cancel()
                        }
                        owner.state.update { s ->
                            if (s is PrintState) s.copy(job = null, isBusy = false) else s
                        }
                    }

                    else -> {
                        // Only a move from paused or idle to a Frame sets busy and clears the
                        // error. For example, paused followed by a Frame does this, but a Frame
                        // followed by another Frame does not.
                        if ((sourceChanged == FramePaused || sourceChanged == IdleState) && current is Frame) {
                            owner.state.update { s ->
                                if (s is PrintState) s.copy(isBusy = true, errorMessage = null) else s
                            }
                        }
                    }
                }
            }
        }
    }
}
