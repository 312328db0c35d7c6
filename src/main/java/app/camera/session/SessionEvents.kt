package app.camera.session

import app.channel.EventType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** 会话解析出的相机事件（类型与参数），供界面与传输逻辑收集。 */
class SessionEvents {
    private val flow = MutableSharedFlow<Pair<EventType, Any?>>(extraBufferCapacity = 64)

    val events: SharedFlow<Pair<EventType, Any?>> get() = flow

    fun emit(type: EventType, value: Any?) {
        flow.tryEmit(type to value)
    }
}
