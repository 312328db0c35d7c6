/*
 * Watches the main thread for hangs using one Runnable class whose mode picks the job. Mode 0 is
 * the background loop: each round it posts a mode-1 task to owner.mainHandler, sleeps
 * checkDelayMs, then reads owner.heartbeatTracker. Mode 1 runs on the main thread and resets that
 * tracker's baseline, so the baseline stops moving while the main thread is blocked. When
 * remainingUntil(now) passes the thresholds, the loop samples the main stack, saves a throttled
 * report, and finally kills the process once the block lasts sampleWindowMs. Any other mode sleeps
 * scanDelayMs and then halts the JVM.
 */
package app.photo.util

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.example.paimalink.util.FileLogger
import kotlin.system.exitProcess

/** ANR 监控任务:mode 0 为监控循环,mode 1 为投递到主线程的心跳,其余为 killProcess 后的 halt 兜底。 */
class AnrWatchdogTask(private val owner: EnhancedCrashHandler, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                var heartbeat = SystemClock.uptimeMillis()
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        // A new mode-1 task is posted every round; if the main thread is stuck it
                        // never runs, and remainingUntil keeps growing.
                        owner.mainHandler.post(AnrWatchdogTask(owner, 1))
                        Thread.sleep(owner.checkDelayMs)

                        val now = SystemClock.uptimeMillis()
                        val tickInterval = now - heartbeat
                        heartbeat = now

                        // tick 间隔过长且代际变化:进程刚从冻结中恢复,重置基线并跳过本轮判定
                        if (tickInterval > owner.freezeTickThresholdMs &&
                            owner.heartbeatTracker.generation != owner.heartbeatTracker.lastSeen
                        ) {
                            owner.heartbeatTracker.baseline = now
                            owner.heartbeatTracker.cachedTick = null
                            owner.heartbeatTracker.lastSeen = owner.heartbeatTracker.generation
                            FileLogger.i("EnhancedCrashHandler", "检测到进程冻结恢复(tick 间隔 ${tickInterval}ms)，跳过本轮 ANR 判定")
                            continue
                        }
                        val mainThread = Looper.getMainLooper().thread
                        val remainingNow = owner.heartbeatTracker.remainingUntil(now)
                        // The main thread's stack is read only past anrThresholdMs; otherwise
                        // suspectStack stays null and no report is attempted.
                        val suspectStack = if (remainingNow > owner.anrThresholdMs) mainThread.stackTrace else null
                        if (suspectStack != null && PhotoUtils.isIdleLooper(suspectStack)) {
                            FileLogger.i("EnhancedCrashHandler", "主线程停在空闲 Looper(nativePollOnce 无应用帧)，判为非 ANR(后台调度限流)，跳过本轮")
                            // An idle looper counts as responsive, so the baseline is reset and
                            // this round skips the kill-window check below.
                            owner.heartbeatTracker.resetBaseline(now)
                        } else {
                            // 主线程疑似卡住:采样主线程栈并上报疑似 ANR
                            if (suspectStack != null) {
                                // If sampling yields null, continue skips both the report and the
                                // kill-window check for this round.
                                val stack = owner.sampleMainThreadStack(mainThread) ?: continue
                                val remaining = owner.heartbeatTracker.remainingUntil(now)

                                if (remaining > 8000) {
                                    val pending = owner.heartbeatTracker.pendingTick
                                    // 60s 内只上报一次
                                    val pendingStale = pending == null || now - pending >= 60000
                                    if (pendingStale) {
                                        // pendingTick is stamped before the isDuplicateAnr check,
                                        // so a suppressed report still uses up the 60 s slot.
                                        owner.heartbeatTracker.pendingTick = now
                                        // A report is built only when isDuplicateAnr returns true;
                                        // a false result only logs the suppression.
                                        if (owner.isDuplicateAnr(stack, System.currentTimeMillis())) {
                                            val elapsed = owner.heartbeatTracker.remainingUntil(now)
                                            val report = owner.buildAnrReport(mainThread, elapsed, stack)
                                            FileLogger.e("EnhancedCrashHandler", "检测到疑似 ANR: 主线程 ${elapsed}ms 未响应")
                                            // The retry is queued only when saveDiagnosticLog
                                            // returns non-null.
                                            if (owner.saveDiagnosticLog(report) != null) EnhancedCrashHandler.queueRetryAsync(owner, report)
                                        } else {
                                            FileLogger.i("EnhancedCrashHandler", "疑似 ANR 上报被抑制(会话上限/指纹去重)")
                                        }
                                    }
                                }
                            }

                            // 连续阻塞超过阈值时主动结束进程
                            val windowMs = owner.sampleWindowMs
                            val windowBirthAllowed = owner.heartbeatTracker.remainingUntil(now) >= 8000L
                            // Once remainingUntil drops below 8000, the window start is cleared,
                            // so a later block starts a new window.
                            if (!windowBirthAllowed) owner.heartbeatTracker.cachedTick = null
                            if (windowBirthAllowed) {
                                if (owner.heartbeatTracker.cachedTick == null) owner.heartbeatTracker.cachedTick = now
                                val waterMillis = owner.heartbeatTracker.cachedTick
                                val water = if (waterMillis == null) 0L else (now - waterMillis).coerceAtLeast(0L)
                                // cachedTick marks the first round of the current block. For
                                // example, with sampleWindowMs 20000 and a block first seen at
                                // 100000, the kill happens on the first round at or after 120000.
                                if (water >= windowMs) {
                                    val elapsedNow = owner.heartbeatTracker.cachedTick?.let { (now - it).coerceAtLeast(0L) } ?: 0L
                                    FileLogger.e("EnhancedCrashHandler", "ANR 连续阻塞 ${elapsedNow}ms 超过阈值 ${owner.sampleWindowMs}ms，主动 killProcess")
                                    owner.startAnrKillFallback()
                                    owner.saveDiagnosticLog(owner.buildAnrReport(mainThread, owner.heartbeatTracker.remainingUntil(now), null))
                                    android.os.Process.killProcess(android.os.Process.myPid())
                                    exitProcess(1)
                                }
                            }
                        }
                    } catch (e: InterruptedException) {
                        // Setting the interrupt flag again makes the while condition false, which
                        // ends the loop.
                        Thread.currentThread().interrupt()
                    } catch (e: Exception) {
                        // Any other exception is logged, and the loop continues with the next
                        // round.
                        Log.e("EnhancedCrashHandler", "ANR 监控线程异常", e)
                    }
                }
                return
            }
            1 -> {
                owner.heartbeatTracker.resetBaseline(SystemClock.uptimeMillis())
                // lastHeartbeatAt uses wall-clock time, while the tracker baseline uses uptime.
                owner.lastHeartbeatAt = System.currentTimeMillis()
            }
            else -> {
                // 等待一段时间后进程仍存活则 Runtime.halt(2)
                try {
                    Thread.sleep(owner.scanDelayMs)
                    FileLogger.e("EnhancedCrashHandler", "killProcess 后 ${owner.scanDelayMs}ms 进程未终止,fallback 到 Runtime.getRuntime().halt(2)")
                    // halt(2) stops the JVM at once and does not run shutdown hooks.
                    Runtime.getRuntime().halt(2)
                } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
                  catch (e: Exception) { FileLogger.e("EnhancedCrashHandler", "killProcess fallback 线程异常", e) }
            }
        }
    }
}
