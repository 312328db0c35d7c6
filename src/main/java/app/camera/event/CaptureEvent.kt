package app.camera.event

import app.channel.EventType

/**
 * 相机事件：品牌事件轮询解析后经会话的事件流分发。generation 为 0 表示不属于特定连接代次。
 */
data class CaptureEvent(
    val type: EventType,
    val propertyCode: Int = 0,
    val handle: Long? = null,
    val source: String? = null,
    val generation: Long = 0L,
    val sequence: Long = 0L,
    val timestamp: Long = System.currentTimeMillis(),
) {
    val eventType: EventType get() = type
    val code: Int get() = propertyCode
    val sessionGeneration: Long get() = generation
}
