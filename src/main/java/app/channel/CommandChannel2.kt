/*
 * Serializes PTP commands through one unbounded queue drained by a single coroutine, so commands
 * run one at a time in queue order. The priority stored with each entry is only logged here.
 * Callers enter through submitCommand(), which suspends until the entry's deferred completes;
 * through runAction(), which also rejects an Action whose encoded key is already in flight; or
 * through enqueue(), which does not wait. Each entry records the generation at submit time:
 * clearQueue() bumps it and stop() closes the queue, and both complete the waiting deferreds.
 * Nothing executes until start() launches the loop, and isPaused holds entries without dropping
 * them.
 */
package app.channel

import camera.ptp.Action
import camera.ptp.CameraHandoffException
import camera.ptp.Priority
import com.example.paimalink.camera.command.PtpCommand
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.launch
import usb.transport.UsbTransportLayer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 相机命令通道
 *
 * 负责管理和调度所有PTP命令的执行，支持优先级和取消机制。
 *
 * 工作流程：
 * 1. 应用层通过submitCommand()提交命令
 * 2. 命令带上优先级、代数和序列号加入队列
 * 3. 处理协程从队列中取出并执行命令
 *
 * @param config 传输层
 * @param scope 协程作用域，null时使用Dispatchers.Default + SupervisorJob
 */
class CommandChannel2(
    internal val config: UsbTransportLayer,
    scope: CoroutineScope? = null,
) {
    /** 协程作用域，null 时使用 Dispatchers.Default + SupervisorJob */
    private val scope: CoroutineScope = scope ?: CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** 命令处理任务，执行队列中的命令 */
    private var job: Job? = null

    /** 命令队列，使用无限容量的Channel接收待执行的命令 */
    internal val queue = Channel<PriorityCommand>(Channel.UNLIMITED)

    /** attach() 时设置的回调 */
    @Volatile
    var eventSink: (() -> Any?)? = null

    /** attach() 时从 defaultHandler 读取的值 */
    var timeoutMillis: Long = 0L

    /** attach() 时调用，提供 timeoutMillis 的值 */
    private val defaultHandler: () -> Long = {
        55000L
    }
    /** 最大待执行命令数量 */
    internal val maxPending = AtomicInteger(100)

    /** 队列代数，用于区分不同批次的命令（清空队列时递增） */
    internal val generation = AtomicInteger(0)

    /** 命令序列号，每次入队时递增 */
    private val sequence = AtomicLong(0L)

    /** Set of cancelled command identifiers */
    internal val cancelledCommands = ConcurrentHashMap.newKeySet<String>()

    /** 当前活跃的PTP Action key 集合，用于合并重复的 Action */
    private val activeActionKeys = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var draining = false

    /** 最后执行的命令名称 */
    @Volatile private var lastCommand: String? = null

    @Volatile internal var pendingLimit: Int? = null

    /** Builds the heartbeat command; null means no heartbeat is sent. */
    @Volatile var heartbeatCommand: (() -> PtpCommand)? = null

    /** Time source for the heartbeat interval. */
    var clock: () -> Long = { System.currentTimeMillis() }

    @Volatile var lastHeartbeatAt: Long = 0L

    /** Signals the processing loop when the channel is resumed. */
    private val resumeSignal = Channel<Unit>(Channel.CONFLATED)

    /** While paused, queued commands are held and none runs. */
    @Volatile var isPaused: Boolean = false
        set(value) {
            // The field is stored before signalling because the loop rechecks isPaused after each
            // wake-up, so a pause set again right after a resume sends it back to waiting.
            // resumeSignal is conflated, so several resumes while nobody waits collapse into one
            // pending wake-up.
            field = value
            if (!value) resumeSignal.trySend(Unit)
        }

    @Volatile var currentCommand: PtpCommand? = null

    @Volatile var currentCommandName: String? = null

    /** 事件轮询命令成功次数，用于摘要日志 */
    private val eventPollCount = AtomicLong(0L)

    /**
     * 把 PTP Action 包装为命令提交并等待结果
     *
     * 相同 key 的 Action 仍在执行时抛出 CameraHandoffException。
     */
    suspend fun runAction(action: Action): Any? {
        // Only actions with a non-null key are deduplicated. Set.add returning false means the
        // same key is still held by another runAction call, which removes it only in its finally
        // block after its await ends.
        val key = action.encode()
        if (key != null && !activeActionKeys.add(key)) {
            throw CameraHandoffException("PTP Action 已合并: action=${action.name}, key=$key")
        }

        // The deferred is handed to PtpCommandImpl, and this method returns what is awaited on it,
        // not the value submitCommand returns.
        val deferred = CompletableDeferred<Any?>()
        val cmd =
            PtpCommandImpl(
                command = action,
                scope = deferred,
            )
        return try {
            // submitCommand yields false when the send or its own await fails. If the command has
            // not completed this deferred by then, it is failed here so the await below returns.
            val accepted = submitCommand(cmd, null) as Boolean
            if (!accepted && !deferred.isCompleted) {
                deferred.completeExceptionally(CancellationException("PTP Action 未执行: ${action.name}"))
            }
            deferred.await()
        } finally {
            if (key != null) {
                activeActionKeys.remove(key)
            }
        }
    }

    /**
     * 向队列提交命令并返回结果
     *
     * 将命令添加到队列，并创建一个CompletableDeferred等待执行结果。
     * 队列处理循环会执行命令并通过target通知调用者。
     *
     * @param command 要执行的命令
     * @param priority 命令优先级，null时使用命令的默认优先级
     * @return 命令执行结果，提交失败时为false
     */
    suspend fun submitCommand(
        command: PtpCommand,
        priority: Priority?
    ): Any? {
        // An explicit priority overrides command.state. generation.get() is captured now so the
        // loop can tell whether clearQueue() ran in between, and sequence gives each entry a
        // strictly increasing submitOrder starting at 1.
        val signal = priority ?: command.state
        val deferred = CompletableDeferred<Any?>()
        val priorityCommand =
            PriorityCommand(
                command = command,
                priority = signal,
                deferred = deferred,
                clearGeneration = generation.get(),
                submitOrder = sequence.incrementAndGet(),
            )
        return try {
            queue.send(priorityCommand) //  send：当队列满时挂起协程等待，而不是抛异常
            FileLogger.v("CommandChannel", "✉️ 提交命令: ${command.commandName}, 优先级=$signal")
            deferred.await()
        } catch (e: Exception) {
            // Entries drained by stop() fail with CancellationException and so propagate. Every
            // other failure is logged and reported as false, for example a send to a queue closed
            // by stop() or an exception the command threw in execute.
            if (e is CancellationException) throw e
            FileLogger.e("CommandChannel", "提交命令失败: ${command.commandName}", e)
            false
        }
    }

    /**
     * 把已经构造好的 PtpCommand 直接放入队列，不等待执行结果
     *
     * 与 submitCommand() 不同，这里用 queue.trySend(...) 入队，不挂起。
     */
    fun enqueue(command: PtpCommand) {
        // The queue is unbounded, so trySend fails only once stop() has closed it. That result is
        // not checked, and nobody holds the new deferred, so the command's outcome cannot be
        // observed from here.
        queue.trySend(
            PriorityCommand(
                command = command,
                priority = command.state,
                deferred = CompletableDeferred(),
                clearGeneration = generation.get(),
                submitOrder = sequence.incrementAndGet(),
            ),
        )
    }

    /**
     * 绑定回调并读取 timeoutMillis，要求传输层已就绪
     */
    fun attach(sink: () -> Any?) {
        // check() throws IllegalStateException while the transport reports dead, before any field
        // is changed. timeoutMillis then becomes 55000.
        check(!config.isDead())
        eventSink = sink
        timeoutMillis =  defaultHandler.invoke()
    }
    fun start() {
        // Only an active job blocks a second start. The queue is never reopened, so after stop()
        // has closed and drained it, the new loop ends right away.
        if (job?.isActive == true) {
            FileLogger.w("CommandChannel", "CommandChannel已经在运行")
            return
        }
        FileLogger.i("CommandChannel", "✅ CommandChannel启动")
        job = scope.launch { processCommands() }
    }

    /** 处理循环：按入队顺序执行命令；过期代数或被标记取消的可取消命令以 false 完成 */
    private suspend fun processCommands() {
        // One executor is created per loop run and passed to every command's execute(). Iterating
        // the channel ends normally only when the queue is closed and empty.
        val executor = CommandChannel(this, true)
        for (cmd in queue) {
            try {
                // The entry has already been taken off the queue, so if the wait is cancelled its
                // deferred is failed here; otherwise its submitter would await forever.
                while (isPaused) resumeSignal.receive()
            } catch (e: CancellationException) {
                cmd.deferred.completeExceptionally(e)
                throw e
            }
            val name = cmd.command.commandName
            // Only cancellable commands are skipped; non-cancellable ones run even when stale.
            // remove() consumes a cancel mark, so cancelCommand("X") skips one later cancellable
            // X, and only when the generation still matches, because || stops at the stale check.
            // Example: an entry submitted at generation 2 is held by the paused loop while
            // clearQueue() moves the generation to 3, so it completes with false.
            if (cmd.command.isCancellable && (cmd.clearGeneration != generation.get() || cancelledCommands.remove(name))) {
                cmd.deferred.complete(false)
                continue
            }
            lastCommand = name
            // The wait is measured from the entry's submitTime to now, so it includes any time
            // spent paused.
            logCommandDispatch(this, name, cmd.priority, System.currentTimeMillis() - cmd.submitTime)
            try {
                val result = cmd.command.execute(executor)
                logCommandSuccess(this, name)
                cmd.deferred.complete(result)
            } catch (e: CancellationException) {
                // Cancellation fails the current entry and ends the loop. Any other exception
                // fails only this entry, and the loop moves on to the next.
                cmd.deferred.completeExceptionally(e)
                throw e
            } catch (e: Exception) {
                FileLogger.e("CommandChannel", "命令执行失败: $name", e)
                cmd.deferred.completeExceptionally(e)
            }
        }
    }

    fun stop() {
        FileLogger.i("CommandChannel", "停止CommandChannel")
        // Closing first makes later submitCommand() sends return false and lets the for loop end.
        // The remaining entries are then drained so every waiting caller receives a
        // CancellationException instead of hanging.
        queue.close()
        job?.cancel()
        job = null
        val cancellation = CancellationException("CommandChannel stopped")
        while (true) {
            val next = queue.tryReceive().getOrNull() ?: break
            next.deferred.completeExceptionally(cancellation)
        }
    }

    /**
     * 标记取消命令
     */
    fun cancelCommand(commandName: String) {
        // The mark is keyed by command name, not by one submission. It stays in the set until
        // processCommands skips a cancellable command of that name whose generation is current.
        cancelledCommands.add(commandName)
        FileLogger.i("CommandChannel", "🚫 标记取消命令: $commandName (当前取消集合大小=${cancelledCommands.size})")
    }

    /**
     * 清空命令队列（保留关键命令）
     *
     * - 递增generation
     * - 可取消的命令以false完成并移出队列
     * - 不可取消的关键命令重新放回队列
     */
    fun clearQueue() {
        FileLogger.w("CommandChannel", "⚠️ 清空命令队列（保留关键命令）")
        draining = true
        // Bumping the generation first also catches a cancellable entry the loop has already taken
        // but not yet checked, because its clearGeneration no longer matches.
        val currentGen = generation.incrementAndGet()
        try {
            val preserved = mutableListOf<PriorityCommand>()
            var cleared = 0
            while (true) {
                val cmd = queue.tryReceive().getOrNull() ?: break
                if (cmd.command.isCancellable) {
                    cmd.deferred.complete(false)
                    cleared++
                } else {
                    preserved.add(cmd)
                }
            }

            // Preserved commands go back to the tail in their original relative order, so anything
            // submitted during the drain now runs before them. trySend fails only on a closed
            // queue, and then the command completes with false.
            for (cmd in preserved) {
                queue.trySend(cmd).onFailure { error ->
                    FileLogger.e("CommandChannel", "❌ 无法放回关键命令: ${cmd.command.commandName}, 原因: $error")
                    cmd.deferred.complete(false)
                }
            }

            FileLogger.i("CommandChannel", "队列清理完成: generation=$currentGen, 清除=${cleared}个, 保留=${preserved.size}个关键命令")
        } finally {
            draining = false
        }
    }

    companion object {
        /**
         * 记录命令执行开始的日志
         *
         * @param name 命令名称
         * @param priority 命令优先级
         * @param wait 等待时间（ms）
         */
        fun logCommandDispatch(channel: CommandChannel2, name: String, priority: Priority, wait: Long) {
            // Event polling commands are matched by name and logged only after a wait of at least
            // 1000 ms. For example, a 1200 ms wait warns and a 300 ms wait logs nothing.
            if (name == "NikonGetEventCommand" || name.contains("EventCheckCommand")) {
                if (wait >= 1000) {
                    FileLogger.w("CommandChannel", "事件轮询排队过久: $name, 等待时间=${wait}ms")
                }
                return
            }
            FileLogger.i("CommandChannel", "执行命令: $name, 优先级=$priority, 等待时间=${wait}ms")
        }

        /**
         * 记录命令成功执行的日志
         *
         * 对于事件轮询命令，第一次和之后每100次记录一次摘要，避免日志过多。
         *
         * @param name 命令名称
         */
        fun logCommandSuccess(channel: CommandChannel2, name: String) {
            if (name == "NikonGetEventCommand" || name.contains("EventCheckCommand")) {
                // The counter is kept per channel instance, so the summary logs at totals 1, 100,
                // 200 and so on; the 150th success logs nothing.
                val total = channel.eventPollCount.incrementAndGet()
                if (total == 1L || total % 100L == 0L) {
                    FileLogger.v("CommandChannel", "事件轮询成功摘要: command=$name, total=$total")
                }
            } else {
                FileLogger.i("CommandChannel", "命令成功: $name")
            }
        }
    }
}
