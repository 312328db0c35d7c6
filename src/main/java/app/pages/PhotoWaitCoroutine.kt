package app.pages

import app.channel.EventType
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "PrivaRioCameraController"

class PhotoWaitCoroutine(
    private val controller: LiveViewController,
    private val kind: Int = 0,
) {
    /**
     * Kind 0 suspends until the camera reports a new object (ObjectAdded). Any other kind bounds that same wait
     * to 10 s, returning true only if it finished in time and false on timeout or error.
     */
    suspend operator fun invoke(): Boolean {
        return if (kind == 0) {
            controller.cameraSession.eventFlow.first { it.type == EventType.OBJECT_ADDED }
            true
        } else {
            try {
                FileLogger.i(TAG, "⏳ 开始等待照片就绪事件...")
                // withTimeoutOrNull returns null on timeout instead of throwing, so the null check
                // below is what reports the timeout.
                val ready = withTimeoutOrNull(10_000L) {
                    PhotoWaitCoroutine(controller, kind = 0).invoke()
                }
                if (ready == null) {
                    FileLogger.w(TAG, "⏱️ 等待照片超时 (10000ms)")
                } else {
                    FileLogger.i(TAG, "✅ 照片已就绪")
                }
                ready != null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.e(TAG, "等待照片事件异常", e)
                false
            }
        }
    }
}
