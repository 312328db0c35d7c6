/*
 * Turns a merge-running flag into UI state. Each call applies the flag only when
 * connectionStatus.matches accepts the current progress value and camera session. It then updates
 * the shared flag, visibility, display mode and message together.
 */
package app.transfer3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera3.GalleryReadAttempt
import kotlin.jvm.internal.Ref

class MergeProgressCallback(
    private val connectionStatus: GalleryReadAttempt,
    private val cameraController: UsbCameraSession,
    private val mergeRunning: Ref.BooleanRef,
    private val progressValue: MutableIntState,
    private val showState: MutableState<Boolean>,
    private val progressState: MutableState<DisplayMode>,
    private val messageState: MutableState<String>
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // Any argument that is not a Boolean, including null, makes this cast throw
        // ClassCastException.
        val merging = p1 as Boolean
        if (connectionStatus.matches(progressValue.intValue, cameraController)) {
            mergeRunning.element = merging
            setFlagState(showState, merging)
            progressState.value = if (merging) DisplayMode.BlockingProgress else DisplayMode.Full
            messageState.value = if (merging) "正在合并缓存照片..." else ""
        }
    }
}
