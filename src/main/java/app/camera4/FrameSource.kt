package app.camera4

import android.graphics.Bitmap
import kotlinx.coroutines.flow.StateFlow

/** A capture source for the booth: a live state stream, a capture call, and start/stop. */
interface FrameSource {
    val frames: StateFlow<FrameState>
    suspend fun ensureCameraReady(): Boolean
    suspend fun captureFrame(): Bitmap?
    suspend fun clearState()
    fun release()
}

/** What a capture source shows: nothing yet, a ready camera, or a live-view frame ([Frame]). */
interface FrameState

data object IdleState : FrameState

/** The live view stopped while the source is open. */
data object FramePaused : FrameState

/** The source is open; its viewfinder comes from the source itself. */
data class Ready(val source: FrameSource) : FrameState
