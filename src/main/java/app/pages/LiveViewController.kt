/*
 * Drives a USB camera's live view. startLiveView asks the session to start, then launches a loop
 * on an IO scope that decodes each frame and publishes it to a state flow. freezeFrame snapshots
 * the current frame into a separate flow and stops new frames from being published until
 * unfreezeFrame drops and recycles the snapshot. displayFrame merges both flows and prefers the
 * snapshot. stopLiveView clears the active flag, cancels the loop, stops the camera and empties
 * the live frame; starting while already active stops the old view first.
 */
package app.pages

import android.graphics.Bitmap
import app.camera.UsbCameraSession
import android.graphics.BitmapFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

private const val TAG = "PrivaRioCameraController"

class LiveViewController(
    val cameraSession: UsbCameraSession,
) {

    /**
     * The SupervisorJob keeps a failure in one child, such as the frame loop, from cancelling the
     * scope and the displayFrame sharing.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _liveViewBitmap = MutableStateFlow<Bitmap?>(null)
    val liveViewBitmap: StateFlow<Bitmap?> = _liveViewBitmap

    /**
     * The frame loop runs only while this is true, so clearing it ends the loop at its next check.
     */
    private val _isLiveViewActive = MutableStateFlow(false)

    /**
     * Holds the copy made by freezeFrame; while it is non-null, displayFrame shows it instead of
     * the live frame.
     */
    private val _frozenFrame = MutableStateFlow<Bitmap?>(null)

    /** 显示的画面：冻结时为冻结帧，否则为最新的实时帧 */
    val displayFrame: SharedFlow<Bitmap> = combine(_frozenFrame, _liveViewBitmap) { frozen, live -> frozen ?: live }
        .filterNotNull().shareIn(scope, SharingStarted.WhileSubscribed())

    /**
     * While this is true, the loop recycles each decoded frame instead of publishing it, so the
     * live flow keeps the last frame from before the freeze.
     */
    private var isFrozen = false

    private val recycledBitmaps = mutableListOf<Bitmap>()
    private val maxRecycledFrames = 5
    private val pendingBitmaps = mutableSetOf<Bitmap?>()
    /** Handles of the photos fetchLatestPhoto already returned. */
    val pendingFrames = mutableSetOf<Long>()
    /**
     * Replaced on every start, then cancelled and set to null on stop.
     */
    private var liveViewJob: Job? = null

    fun freezeFrame() {
        // With no frame yet, or after stop, freezing does nothing and isFrozen stays false.
        val currentFrame = _liveViewBitmap.value ?: return
        try {
            // A separate mutable copy means that recycling it later on unfreeze cannot touch the
            // live bitmap; a null config falls back to ARGB_8888.
            val frozenFrame = currentFrame.copy(currentFrame.config ?: Bitmap.Config.ARGB_8888, true)
            _frozenFrame.value = frozenFrame
            isFrozen = true
            FileLogger.i("PrivaRioCameraController", "❄️ LiveView画面已冻结")
        } catch (e: Exception) {
            FileLogger.e("PrivaRioCameraController", "冻结画面失败", e)
        }
    }

    suspend fun startLiveView(): Boolean {
        FileLogger.i(TAG, "启动Live View...")

        // Stopping the old view first means two loops never read frames from the session at the
        // same time.
        if (_isLiveViewActive.value) {
            FileLogger.i(TAG, "检测到LiveView已激活，先停止旧的LiveView")
            stopLiveView()
        } else {
            FileLogger.i(TAG, "LiveView未激活，直接启动新的LiveView")
        }

        val ok = cameraSession.startLiveView()
        if (!ok) {
            FileLogger.e(TAG, "启动Live View失败")
            // On failure the active flag stays false and no loop is launched.
            return false
        }

        // This must be set before the launch, because the loop checks it on its first pass and
        // would exit at once if it were false.
        _isLiveViewActive.value = true

        liveViewJob = scope.launch {
            scanFrames()
        }
        FileLogger.i(TAG, "✓ Live View已启动")
        return true
    }

    // Reads live-view frames until the job is cancelled. A frozen view keeps its frame; a replaced
    // frame is not recycled (the screen may still draw it) but left to the garbage collector.
    private suspend fun CoroutineScope.scanFrames() {
        while (isActive && _isLiveViewActive.value) {
            // A missing session, missing bytes or undecodable bytes all lead to a 50 ms pause
            // before retrying, so the loop does not spin.
            val bytes = cameraSession.session?.getLiveViewFrame()
            val frame = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            if (frame == null) {
                delay(50L)
                continue
            }
            if (isFrozen) {
                frame.recycle()
                continue
            }
            _liveViewBitmap.value = frame
        }
    }

    suspend fun stopLiveView() {
        // The flag is cleared before cancelling, so a pass that is not at a suspension point still
        // exits at its next condition check.
        _isLiveViewActive.value = false

        liveViewJob?.cancel()
        liveViewJob = null

        cameraSession.stopLiveView()

        // displayFrame drops nulls, so subscribers keep their last frame unless a frozen frame is
        // present.
        _liveViewBitmap.value = null

        // The list is locked on itself while each bitmap is recycled; a failure is logged and the
        // rest are still recycled.
        synchronized(recycledBitmaps) {
            for (bitmap in recycledBitmaps) {
                try {
                    bitmap.recycle()
                } catch (e: Exception) {
                    FileLogger.w("PrivaRioCameraController", "清理帧失败: ${e.message}")
                }
            }
            recycledBitmaps.clear()
        }

        FileLogger.i("PrivaRioCameraController", "Live View已停止")
    }

    fun unfreezeFrame() {
        // The flag is cleared first so the loop resumes publishing; the frozen value is nulled
        // before it is recycled, so the flow no longer holds a recycled bitmap.
        isFrozen = false
        val frozen = _frozenFrame.value
        _frozenFrame.value = null
        frozen?.recycle()
        FileLogger.i("PrivaRioCameraController", "🔥 LiveView画面已解冻")
    }
}
