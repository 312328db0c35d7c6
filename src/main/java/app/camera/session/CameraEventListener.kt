/*
 * Gates each channel event on the listener's generation and the transport state, converts it
 * synchronously, then emits it on the camera's event flow from a coroutine in the manager scope.
 */
package app.camera.session

import app.channel.EventType
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.launch

// Only process events from the current connection (generation check).
internal class CameraEventListener(
    private val generation: Long, private val camera: CameraManager,
) : Function2<EventType, Any?, Unit> {
    override fun invoke(type: EventType, data: Any?) {
        if (generation != camera.generation || camera.isTransportDead()) {
            FileLogger.i("CameraManager", "丢弃旧连接事件: listenerGeneration=$generation, currentGeneration=${camera.generation}, transportDead=${camera.isTransportDead()}, eventType=$type")
            return
        }
        val event = camera.toCameraEvent(type, data)
        camera.managerScope.launch {
            // The check runs again because a reconnect may bump the generation before this
            // coroutine runs.
            if (generation != camera.generation || camera.isTransportDead()) return@launch
            FileLogger.i(camera.tag, "收到相机事件: $type, 数据类型: ${data?.javaClass?.simpleName}")
            camera.eventFlow.emit(event)
        }
    }
}
