package app.camera

import app.camera.session.LumixCameraSession
import app.camera.session.LumixCapture
import app.camera.session.TransferRange
import app.camera3.CameraStatusToast
import app.camera3.ConnectionPhase
import app.camera3.UsbConnectionHandler
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

suspend fun UsbCameraSession.fetchAndStoreRaw(session: LumixCameraSession, photoHandle: Long, imageSize: Long, outputDirectory: String): Any? {
    // A null fetch returns null without storing anything.
    val item = fetchRawImage(session, photoHandle, imageSize, outputDirectory) ?: return null
    return storeRawImage(session, item.first, item.second)
}

suspend fun CoroutineScope.probeAfterDelay(delayMillis: Long, config: TransferScheduler, photoHandle: Long, state: TransferRange) {
    delay(delayMillis)
    // 仅当该句柄仍对应本协程的状态且满足条件时，才标记完成并发送请求
    val ready = synchronized(config) {
        // A probe is stale if the handle now maps to another state or its job is no longer this
        // coroutine. A stale probe sends nothing.
        if (config.ranges[photoHandle] !== state || state.ref !== this.coroutineContext[Job]) return@synchronized false
        if (!((config.isComplete as (Long, Long, Long) -> Any)(state.start, photoHandle, state.end) as Boolean)) return@synchronized false
        // Job and done are updated inside the lock, so a later check never sees this range as
        // pending.
        state.ref = null
        state.done = true
        true
    }
    // The request is sent outside the lock.
    if (!ready) return
    ((config.request as ProbeRequestBlock)(LumixCapture(49416, photoHandle, null, state.end, true)))
}

suspend fun UsbConnectionHandler.runDisconnectHandler(beforeAttachGeneration: Long) {
    delay(500L)
    // Generation and phase are read together after the 500 ms delay. If either changed, the toast
    // is skipped.
    val stillIdle = mutex.withLock { generation == beforeAttachGeneration && state == ConnectionPhase.IDLE }
    if (stillIdle)
        post(CameraStatusToast(this, 11))
    else
        FileLogger.i("USBConnectionHandler", "USB协调器: 断开提示已取消，连接正在恢复或已有新事件")
}
