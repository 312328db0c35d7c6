/*
 * Progress listener for a gallery read. It forwards each message to progressState only while the
 * read attempt still matches the current index state and camera session, so messages from a read
 * that has been replaced are dropped.
 */
package app.transfer3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera3.GalleryReadAttempt
import app.camera3.ProgressListener

class
ProgressCallback(
    val attempt: GalleryReadAttempt,
    val session: UsbCameraSession, val indexState: MutableIntState,
    val progressState: MutableState<String>,
    val mode: Int
) : ProgressListener {
    /**
     * 方法作用：仅当本次读取仍是当前读取时，才把进度信息写入 progressState
     */
    override fun onProgress(msg: String) {
        when (mode) {
            0 -> {
                // The index is read again for every message, so a change made in the middle of a
                // read stops further updates straight away.
                if (attempt.matches(indexState.intValue, session))
                    progressState.value = msg
            }
            else -> {
                if (attempt.matches(indexState.intValue, session))
                    progressState.value = msg
            }
        }
    }
}
