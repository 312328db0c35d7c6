package androidx.appcompat.widget

import android.graphics.Bitmap
import app.camera4.FrameCollector
import app.camera4.FrameSource
import app.camera4.FrameState
import app.camera4.IdleState
import app.pages.LiveViewController
import app.privario.ui.PrivaRioSuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The USB camera as a booth frame source: [liveView]'s live-view frames are published into [mutableFrames] (FrameCollector). */
class UsbCameraSource(val liveView: LiveViewController) : FrameSource {
    val mutableFrames = MutableStateFlow<FrameState>(IdleState)
    override val frames: StateFlow<FrameState> get() = mutableFrames

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var collector: Job? = null

    /** Connects the camera when it isn't (PrivaRioSuspendLambda kind 7), starts its live view and collects the frames. */
    override suspend fun ensureCameraReady(): Boolean {
        if (PrivaRioSuspendLambda(liveView.cameraSession, null, 7).invoke() != true || !liveView.startLiveView()) return false
        collector = scope.launch { FrameCollector(this@UsbCameraSource).collectFrames() }
        return true
    }

    /** A shot to the camera's card, read back (PrivaRioSuspendLambda kind 6). */
    override suspend fun captureFrame(): Bitmap? = PrivaRioSuspendLambda(liveView, null, 6).invoke() as Bitmap?

    override suspend fun clearState() {
        collector?.cancel()
        liveView.stopLiveView()
        mutableFrames.value = IdleState
    }

    override fun release() {
        collector?.cancel()
    }
}
