/*
 * Drives periodic camera event checks by submitting one fixed PTP command at LOW priority to a
 * CommandChannel2, and broadcasts events to registered listeners. start() launches pollEvents(),
 * which waits currentIntervalMillis and then sends a check. The loop ends itself once isRunnable()
 * turns false, skips rounds while pause() calls outnumber resume() calls, and cools down after ten
 * consecutive failed checks. adjustInterval() stretches the interval after idle polls, and
 * emitEvent() may reset it. stop() cancels and joins both coroutines, clears listeners and
 * advances the session counter; resume() passes the current session number to an EventPollingLoop
 * coroutine.
 */
package app.channel

import app.camera.EventPollingLoop
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class EventChannel(
    val commandChannel: CommandChannel2,
    val eventCheckCommand: PtpCommand,
    val pollIntervalMillis: Long,
    /** 连接代数，用于日志和状态报告 */
    val generation: Long,
    private val canPoll: () -> Boolean,
    private val isTransportReady: () -> Boolean,
    /**
     * true = 每次 emitEvent() 后立即恢复为 pollIntervalMillis 轮询
     */
    private val resetOnEvent: Boolean,
    scope: CoroutineScope? = null,
) {
    /** 主轮询协程 */
    private var pollJob: Job? = null

    /** resume() 时启动的恢复轮询协程 */
    @Volatile
    private var pollRestartJob: Job? = null

    /**
     * Consecutive polls without an event, capped at 30 by adjustInterval() and reset to 0 on an
     * event or by stop(). It drives the backoff factor.
     */
    @Volatile
    internal var pollIdleCount = 0

    /**
     * Nesting count of pause() calls. Polling skips rounds while it is above 0, and resume()
     * clamps it back to 0 if it goes negative.
     */
    private val pauseCount = AtomicInteger(0)

    /** 当前实际生效的轮询间隔，可能被退避算法动态调整（始终 >= pollIntervalMillis） */
    @Volatile
    var currentIntervalMillis: Long = pollIntervalMillis

    /**
     * 协程作用域，null 时使用 Dispatchers.Default + SupervisorJob + 异常处理器
     */
    private val scope: CoroutineScope = scope ?: CoroutineScope(
        Dispatchers.Default + SupervisorJob() + LoggingExceptionHandler(CoroutineExceptionHandler, 0))

    @Volatile
    private var emptyPollCount = 0

    @Volatile
    internal var lastEventTime: Long = 0

    /** 上次提交事件检查的时间 */
    @Volatile
    private var lastCheckTime: Long = 0

    /** 连续失败的事件检查次数 */
    @Volatile
    private var failureCount = 0

    /** 有一次待补的事件检查（在下一次提交后立即执行） */
    @Volatile
    var pendingCheck = false


    /**
     * Copy-on-write, so emitEvent() iterates a snapshot, and a listener added concurrently or from
     * inside a listener does not disturb the broadcast in progress.
     */
    private val listeners = CopyOnWriteArrayList<(EventType, Any?) -> Unit>()

    /** 注册事件监听器；stop() 会清空，重新 start() 后需再次注册。 */
    fun addListener(listener: (EventType, Any?) -> Unit) {
        listeners.add(listener)
    }

    /**
     * 轮询会话计数，stop() 时递增，resume() 时传给恢复协程
     */
    internal val isSession = AtomicLong(0L)

    /**
     * stop() 后为 true，start() 时重置
     */
    @Volatile
    private var stopPolling = false


    /**
     * 检查 EventChannel 是否可安全进行轮询
     * 条件：未被 stop，且 canPoll 与 isTransportReady 均返回 true
     */
    fun isRunnable(): Boolean {
        // stopPolling is read first, so once stop() has run neither callback is invoked.
        return !stopPolling && canPoll.invoke() && isTransportReady.invoke()
    }


    /**
     * 返回当前轮询状态信息
     */
    fun status(): PollingStatus = PollingStatus(
        pollJob?.isActive == true,
        pauseCount.get() > 0,
        currentIntervalMillis,
        pauseCount.get(),
        generation,
    )


    /**
     * 启动 EventChannel
     * 如果已经在运行，则跳过重复启动
     */
    fun start() {
        val interval = pollIntervalMillis
        val activeJob = pollJob
        // Only an active job blocks a restart. A job that ended on its own, for example after
        // isRunnable() turned false, lets start() launch a fresh loop.
        if (activeJob != null && activeJob.isActive) {
            FileLogger.w("EventChannel", "EventChannel已经在运行")
            return
        }
        // Without this reset, the first isRunnable() check of the new loop would end it right
        // after an earlier stop(). pollIdleCount is reset by stop(), not here.
        stopPolling = false
        currentIntervalMillis = interval
        emptyPollCount = 0
        val gen = generation
        FileLogger.i("EventChannel", "✅ EventChannel启动，轮询间隔=${interval}ms, generation=$gen")
        // The launched coroutine passes its own scope, so the loop's isActive check follows this
        // job.
        pollJob = scope.launch { pollEvents(this) }
    }

    /**
     * 停止轮询并等待协程结束，清空监听器并重置状态
     */
    suspend fun stop() {
        val caller = Thread.currentThread().stackTrace
            .drop(2)
            .take(6)
            .joinToString(" <- ") { it.className.substringAfterLast('.') + "." + it.methodName }
        FileLogger.i("EventChannel", "⏹️ [EventChannel] 停止轮询, 调用栈: $caller")
        // Set before cancelling so a running round sees isRunnable() as false and emitEvent()
        // drops events during shutdown.
        stopPolling = true
        val currentPollJob = pollJob
        pollJob = null
        currentPollJob?.cancel()
        // Joining ensures the poll coroutine has finished before state is reset below; the
        // recovery coroutine is handled the same way.
        currentPollJob?.join()
        val resumeJob = pollRestartJob
        pollRestartJob = null
        resumeJob?.cancel()
        resumeJob?.join()
        listeners.clear()
        FileLogger.d("EventChannel", "已清空事件监听器列表")
        pauseCount.set(0)
        // The session counter only grows, so the number that earlier resume() calls passed to
        // EventPollingLoop is now behind both isSession and stoppedSession.
        val session = isSession.incrementAndGet()
        stoppedSession.set(session)
        pollIdleCount = 0
        currentIntervalMillis = pollIntervalMillis
        emptyPollCount = 0
        lastEventTime = 0
        FileLogger.i("EventChannel", "🛑 EventChannel 已完全停止")
    }

    /** stop() 时记录的会话号 */
    internal val stoppedSession = AtomicLong(0L)

    /**
     * 通知所有注册的事件监听器
     *
     * @param eventType 事件类型
     * @param data 事件数据（可为null）
     */
    fun emitEvent(eventType: EventType, data: Any?) {
        // 防御：只在 EventChannel 可安全运行时广播事件
        val capture = isRunnable()
        if (!capture) {
            FileLogger.i("EventChannel", "丢弃旧连接/失效transport的事件: generation=$generation, eventType=$eventType, data=$data")
            return
        }
        FileLogger.i("EventChannel", "📢 事件通知: $eventType, 数据=$data")
        // Each listener is wrapped, so an exception from one is logged and the rest are still
        // called.
        listeners.forEach { listener ->
            try {
                listener(eventType, data)
            } catch (e: Exception) {
                FileLogger.e("EventChannel", "事件监听器异常", e)
            }
        }
        // 事件已发生，恢复快速轮询
        if (resetOnEvent) adjustInterval(hasEvent = true)
    }


    /**
     * 根据是否有事件调整轮询间隔
     *
     * 检测到事件时：恢复默认间隔
     * 无事件时：连续空轮询达到3次后，每再多3次增加一个轮询间隔，最多3000ms
     *
     * @param hasEvent 是否检测到事件
     */
    fun adjustInterval(hasEvent: Boolean) {
        if (!hasEvent) {
            // Example with pollIntervalMillis 200: idle counts 3 to 5 give factor 1 (200 ms), 6 to
            // 8 give factor 2 (400 ms), and the cap of 30 gives factor 10 (2000 ms). With a base
            // of 500, the same cap gives 5000, which is cut to 3000.
            pollIdleCount = (pollIdleCount + 1).coerceAtMost(30)
            if (pollIdleCount >= 3) {
                val factor = (pollIdleCount - 3) / 3 + 1
                val newInterval = (pollIntervalMillis * factor).coerceAtMost(3000L)
                // The lower bound wins over the 3000 ms cap, so a base interval of 5000 ms stays
                // 5000.
                currentIntervalMillis = newInterval.coerceAtLeast(pollIntervalMillis)
                FileLogger.v("EventChannel", "⏱️ 连续${pollIdleCount}次无事件，延长轮询间隔至${currentIntervalMillis}ms")
            }
        } else {
            if (pollIdleCount >= 3) {
                FileLogger.i("EventChannel", "✅ 检测到相机事件，恢复快速轮询（间隔=${pollIntervalMillis}ms）")
            }
            pollIdleCount = 0
            currentIntervalMillis = pollIntervalMillis
        }
    }

    fun pause() {
        val interval = pollRestartJob
        // Cancelling the recovery coroutine keeps an earlier resume() from polling on while this
        // pause is in effect.
        interval?.cancel()
        pollRestartJob = null
        val count = pauseCount.incrementAndGet()
        FileLogger.d("EventChannel", "⏸️ 暂停事件轮询，计数=$count")
    }

    fun resume() {
        // Example: two pause() calls bring the count to 2. The first resume() lowers it to 1 and
        // keeps polling paused; the second lowers it to 0 and launches recovery. An unmatched
        // resume() yields -1, which is reset to 0 and still launches.
        val newCount = pauseCount.decrementAndGet()
        FileLogger.d("EventChannel", "▶️ 恢复事件轮询请求，计数=$newCount")
        if (newCount < 0) {
            FileLogger.w("EventChannel", "⚠️ 暂停计数器异常(< 0)，强制重置为0")
            pauseCount.set(0)
        }
        if (newCount <= 0) {
            pollRestartJob?.cancel()
            val session = isSession.get()
            // The earlier recovery coroutine is cancelled before the new one is launched with the
            // session number current now.
            pollRestartJob = scope.launch { EventPollingLoop(this@EventChannel, session, 1).run() }
        } else {
            FileLogger.v("EventChannel", "仍有其他操作暂停中(count=$newCount)，不恢复轮询")
        }
    }

    /** 主轮询循环：按当前间隔提交事件检查命令，暂停时跳过，连续失败时冷却。 */
    suspend fun pollEvents(scope: CoroutineScope): Any? {
        while (scope.isActive) {
            try {
                // The delay comes first, so the first check is sent one interval after start(),
                // and an interval change applies from the next round.
                delay(currentIntervalMillis)
                if (!isRunnable()) {
                    FileLogger.i(
                        "EventChannel",
                        "EventChannel停止提交事件检查: generation=${generation}, current=${canPoll.invoke()}, alive=${isTransportReady.invoke()}, stopped=$stopPolling"
                    )
                    // The loop cancels its own job and breaks, so isRunning becomes false and a
                    // later start() may launch again.
                    pollJob?.cancel()
                    break
                }
                if (pauseCount.get() > 0) {
                    FileLogger.v("EventChannel", "⏸️ 轮询已暂停，跳过本次检查（计数=${pauseCount.get()}）")
                    // A paused round still waits a full interval, and it does not run a pending
                    // check.
                    continue
                }
                val elapsed = System.currentTimeMillis() - lastCheckTime
                FileLogger.v("EventChannel", "📡 发送事件检查命令（距上次: ${elapsed}ms）")
                lastCheckTime = System.currentTimeMillis()
                // A check succeeds only when the command's result equals true. A skipped, cleared,
                // rejected or throwing command makes submitCommand return false or another value
                // that is not true.
                val succeeded = commandChannel.submitCommand(eventCheckCommand, Priority.LOW) == true
                if (succeeded) {
                    if (failureCount > 0) {
                        FileLogger.i("EventChannel", "事件检查恢复成功，清空失败计数: ${failureCount}")
                    }
                    failureCount = 0
                } else {
                    failureCount = failureCount + 1
                    FileLogger.w(
                        "EventChannel",
                        "事件检查命令失败: ${eventCheckCommand.commandName}, 连续失败=${failureCount}/10"
                    )
                    // After ten consecutive failures the count resets and the loop sleeps 30000
                    // ms, so each failure streak sends at most ten checks before the pause.
                    if (failureCount >= 10) {
                        FileLogger.e(
                            "EventChannel",
                            "事件检查连续失败${failureCount} 次(>传输层可恢复预算3)，冷却30000ms后重新开始，避免USB失败风暴"
                        )
                        failureCount = 0
                        delay(30000L)
                    }
                }
                // A check requested through pendingCheck is sent right after the regular one, in
                // the same round.
                if (pendingCheck) {
                    runPendingCheck(false)
                }
            } catch (e: CancellationException) {
                FileLogger.i("EventChannel", "✅ 轮询协程被取消，正常退出")
                throw e
            } catch (e: Exception) {
                FileLogger.e("EventChannel", "事件轮询异常", e)
                // Other exceptions are logged, and a 1000 ms wait is added before the next
                // interval's delay.
                delay(1000L)
            }
        }
        FileLogger.i("EventChannel", "🛑 EventChannel已停止")
        return Unit
    }


    /** 立即补发一次事件检查并清除待补标记；force 为 true 时暂停中也发送。 */
    suspend fun runPendingCheck(force: Boolean) {
        // The flag is cleared even when the call returns early because polling is paused, so a
        // request without force made during a pause is dropped rather than kept. With force it is
        // sent anyway. This submit's result does not count toward failureCount.
        pendingCheck = false
        if (!force && pauseCount.get() > 0) return
        lastCheckTime = System.currentTimeMillis()
        commandChannel.submitCommand(eventCheckCommand, Priority.LOW)
    }

    /**
     * 检查事件轮询是否正在运行
     *
     * @return true表示正在运行
     */
    val isRunning: Boolean
        get() = pollJob?.isActive == true


}
