/*
 * Collects camera capture events from a flow and logs the type and code of each one. Only
 * object-added and capture-complete events get a message of their own, and all other types are
 * ignored.
 */
package app.pages

import app.camera.event.CaptureEvent
import app.channel.EventType
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * 相机事件监听器
 */
class CameraEventListener() : FlowCollector<CaptureEvent> {
    override suspend fun emit(value: CaptureEvent) {
        // Pads to at least four uppercase hex digits, so code 26 logs as 0x001A.
        val codeHex = String.format("%04X", value.code)
        FileLogger.i("PrivaRioCameraController", "📨 收到相机事件: ${value.type}, code=0x$codeHex")

        when (value.type) {
            EventType.OBJECT_ADDED -> {
                FileLogger.i("PrivaRioCameraController", "✅ 收到OBJECT_ADDED事件，照片已保存")
            }

            EventType.CAPTURE_COMPLETE -> {
                FileLogger.i("PrivaRioCameraController", "✅ 收到CAPTURE_COMPLETE事件")
                // Suspends emit for 500 ms, so the flow cannot deliver its next event until the
                // wait ends.
                delay(500)
            }

            else -> {
                // 其他事件忽略
            }
        }
    }
}
