/*
 * Forwards loading progress text and an expanded flag into UI state only while the session
 * generation still matches, so callbacks from a superseded load change nothing. updateExpanded
 * writes the plain holder and the Compose state together, which keeps the two equal.
 */
package app.transfer3

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.camera.UsbCameraSession
import app.camera3.GalleryReadAttempt
import app.camera3.ProgressListener
import kotlin.jvm.internal.Ref

class CacheProgressListener(
    private val sessionChecker: GalleryReadAttempt,
    private val session: UsbCameraSession,
    private val generation: MutableIntState,
    private val progressState: MutableState<String>,
    private val expandedHolder: Ref.BooleanRef,
    private val expandedState: MutableState<Boolean>,
) : ProgressListener {
    override fun onProgress(progress: String) {
        if (!sessionChecker.matches(generation.intValue, session)) return
        progressState.value = progress
    }

    fun updateExpanded(expanded: Boolean) {
        if (!sessionChecker.matches(generation.intValue, session)) return
        expandedHolder.element = expanded
        setExpanded(expandedState, expanded)
    }
}
