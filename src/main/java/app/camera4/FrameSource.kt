package app.camera4

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.StateFlow

/** A capture source for the booth: a live state stream, a capture call, and start/stop. */
interface FrameSource {
    val frames: StateFlow<FrameState>
    suspend fun ensureCameraReady(): Boolean
    suspend fun captureFrame(): Bitmap?
    suspend fun clearState()
    fun release()
}

/**
 * What a capture source shows (the booth preview's live-preview state): nothing yet ([IdleState]), a
 * camera that draws into its own view ([Ready]), a live-view frame ([Frame]), or an interrupted view.
 */
sealed interface FrameState

data object IdleState : FrameState

/** The live view stopped while the source is open. */
data object FramePaused : FrameState

/** The source is open and draws its viewfinder into the view [configure] makes; [key] keeps that view per source. */
data class Ready(val key: DeviceCameraSource) : FrameState {
    fun configure(context: Context, lifecycleOwner: LifecycleOwner): View = key.configure(context, lifecycleOwner)
}
