/*
 * Runs one of two suspending jobs chosen by kind, where generation means a timeout in milliseconds
 * for kind 0 and a session generation otherwise. Kind 0 waits for a photo load request's response
 * and yields null when time runs out. Any other kind resumes an event channel's polling after a
 * 1000 ms pause, checking that the channel is still runnable both before and after the pause, and
 * then resets the polling state only if the generation still matches.
 */
package app.camera

import app.channel.EventChannel
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class EventPollingLoop(
    val target: Any?,
    val generation: Long,
    val kind: Int,
) {
    suspend fun run(): Any? {
        return when (kind) {
            0 -> {
                val request = target as PhotoLoadRequest
                // kind 0 时 generation 为默认超时（毫秒），请求自带超时配置时优先使用
                withTimeoutOrNull(request.sonyReadBudget?.remainingDelayMs() ?: generation) {
                    request.response.await()
                }
            }

            else -> {
                val channel = target as EventChannel
                if (!channel.isRunnable()) {
                    FileLogger.i("EventChannel", "EventChannel恢复任务已过期，取消恢复: generation=${channel.generation}")
                    return Unit
                }

                FileLogger.i("EventChannel", "⏳ 后台延迟1000ms后恢复轮询（给USB缓冲区稳定时间）")

                kotlinx.coroutines.delay(1000) // 延迟1000ms，让USB缓冲区稳定

                // Checked again because the channel can stop during the delay.
                if (!channel.isRunnable()) {
                    FileLogger.i("EventChannel", "EventChannel延迟恢复后发现已过期，取消恢复: generation=${channel.generation}")
                    return Unit
                }
                // 检查 generation 是否仍然匹配
                if (generation == channel.isSession.get()) {
                    // Restarts polling from a clean idle count at the base interval.
                    channel.pollIdleCount = 0
                    channel.currentIntervalMillis = channel.pollIntervalMillis
                    channel.lastEventTime = System.currentTimeMillis() + 500 // 保护500ms
                    FileLogger.i("EventChannel", "✅ 事件轮询已恢复（500ms后开始）")
                    // Recorded only after the reset; every path of this branch returns Unit.
                    channel.stoppedSession.set(generation)
                }
                Unit
            }
        }
    }
}
