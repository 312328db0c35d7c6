/*
 * Maps a print state to busy and error flags based on the frame source. With live view on, an idle
 * source clears both flags, a paused source reports its label as unavailable, and any other source
 * state marks the panel busy. With live view off, the unavailable error is always set.
 */
package app.pages

import app.booth.PrintState
import app.booth.SourceInfo
import app.camera4.FrameIdle
import app.camera4.FramePaused
import app.camera4.FrameSource

class PrintPanelStateUpdater(private val useLiveView: Boolean, private val connection: FrameSource, private val sourceInfo: SourceInfo) : (PrintState) -> PrintState {
    override fun invoke(it: PrintState): PrintState {
        return when {
            useLiveView && connection.stateSource().stateFlow.value == FrameIdle ->
                it.copy(isBusy = false, errorMessage = null)
            // Source is still coming up: wait for it instead of reporting an error
            useLiveView && connection.stateSource().stateFlow.value != FramePaused ->
                it.copy(isBusy = true, errorMessage = null)
            else -> it.copy(
                isBusy = false,
                errorMessage = "${sourceInfo.label}不可用，请换一种取景方式",
            )
        }
    }
}
