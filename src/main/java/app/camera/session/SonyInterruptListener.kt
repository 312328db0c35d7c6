/*
 * The listener waits out the remaining startup quiet period and then polls the USB interrupt
 * endpoint until the scope stops being active. Each read that returns data goes through
 * connection.extractPacket and then handleInterruptPacket together with handle. A shared failure
 * counter ends the loop after three consecutive fast or abnormal reads. Leaving the loop only
 * logs; nothing on the connection is closed here.
 */
package app.camera.session

import android.os.SystemClock
import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * USB中断端点监听协程
 * 持续从中断端点读取事件
 * 当中断端点读取连续失败时，停止中断监听但保持主连接
 * @param connection SonyCameraManager 引用
 */
internal class SonyInterruptListener(
    private val connection: SonyCameraManager,
    private val handle: Long,
) {

    /**
     * 协程主体：持续轮询中断端点
     * @param scope 外部协程作用域，取消时退出
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // 初始化完成后的 3000ms 内为静默期，剩余时间先等待
        val initElapsedRealtime: Long = connection.initElapsedRealtime
        // Example: init at 10,000 ms and now at 11,200 ms gives a 1,800 ms wait, while now at
        // 13,500 ms gives 0 after coercion. A non-positive init time or a clock reading before
        // init skips the wait.
        val elapsedRealtime: Long = SystemClock.elapsedRealtime()
        val normalWarmupRemainingMs: Long =
            if (initElapsedRealtime <= 0L || elapsedRealtime < initElapsedRealtime) {
                0L
            } else {
                (3000L - (elapsedRealtime - initElapsedRealtime)).coerceAtLeast(0L)
            }

        if (normalWarmupRemainingMs > 0) {
            FileLogger.i(
                "SonyCameraManager",
                "Sony初始化静默期，延迟中断端点监听 ${normalWarmupRemainingMs}ms",
            )
            delay(normalWarmupRemainingMs)
        }

        // These checks run after the delay because the scope or the transport may have ended while
        // waiting.
        if (!scope.isActive) return
        if (connection.isTransportInvalid()) return
        FileLogger.i("SonyCameraManager", "中断端点事件监听已启动")

        // A single counter serves both failure branches. Fast -1 results and 0-or-other results
        // add up together, and the counter is reset only by data or by a slow -1.
        var failureStreak: Int = 0
        // The same 512-byte buffer is reused for every read, and extractPacket receives the actual
        // bytesRead.
        val buffer: ByteArray = ByteArray(512)
        val INTERRUPT_READ_TIMEOUT_MS: Int = 1000
        val RETRY_DELAY_MS: Long = 200

        while (scope.isActive) {
            if (connection.isTransportInvalid()) {
                FileLogger.i("SonyCameraManager", "USB传输已失效，停止Sony中断端点监听")
                break
            }
            try {
                val startTime: Long = System.currentTimeMillis()
                var bytesRead: Int = connection.transport.readInterrupt(
                    buffer, buffer.size,
                    INTERRUPT_READ_TIMEOUT_MS, true,
                )
                // Wall-clock cost separates a read that waited out its timeout from one that
                // failed immediately.
                val costMs: Long = System.currentTimeMillis() - startTime
                when {
                    bytesRead > 0 -> {
                        failureStreak = 0
                        val packet: ByteArray = connection.extractPacket(buffer, bytesRead)
                        connection.handleInterruptPacket(packet, packet.size, handle)
                    }

                    // A -1 after 1,000 ms counts as a quiet round. A -1 after 5 ms falls through
                    // to the fast-failure branch below.
                    bytesRead == -1 && costMs >= 100L -> {
                        // 等待超过 100ms 后返回 -1，视为本轮无事件
                        failureStreak = 0
                        FileLogger.v(
                            "SonyCameraManager",
                            "Sony中断端点本轮无事件: cost=${costMs}ms",
                        )
                    }

                    bytesRead == -1 -> {
                        failureStreak++
                        FileLogger.w(
                            "SonyCameraManager",
                            "Sony中断端点快速失败: cost=${costMs}ms, failures=${failureStreak}/3",
                        )
                        // The third straight failure breaks at once with no delay, while the first
                        // two each wait 200 ms before the next read.
                        if (failureStreak >= 3) {
                            FileLogger.w(
                                "SonyCameraManager",
                                "Sony中断端点连续快速失败，停止中断监听但不关闭主连接",
                            )
                            break
                        }
                        delay(RETRY_DELAY_MS)
                    }

                    else -> { // bytesRead 为 0 或其他负值
                        // 中断端点连续异常累计达到阈值时，停止读取中断端点但不关闭主连接
                        failureStreak++
                        FileLogger.w(
                            "SonyCameraManager",
                            "Sony中断端点异常返回: bytesRead=$bytesRead, failures=$failureStreak/3",
                        )
                        if (failureStreak >= 3) {
                            FileLogger.w(
                                "SonyCameraManager",
                                "Sony中断端点连续异常，停止中断监听但不关闭主连接",
                            )
                            break
                        }
                        delay(RETRY_DELAY_MS)
                    }
                }
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                // Rethrown so that cancellation ends the coroutine instead of being logged as a
                // read error.
                throw e
            } catch (e: Exception) {
                // Generic exceptions never touch failureStreak, so repeated exceptions only pause
                // for 500 ms each and keep looping until the scope ends or the transport becomes
                // invalid.
                FileLogger.w("SonyCameraManager", "中断端点读取异常: ${e.message}")
                delay(500L)
            }
        }
        // Logged after every break and after the scope becomes inactive. It is not reached when a
        // cancellation exception is thrown.
        FileLogger.i("SonyCameraManager", "中断端点事件监听已停止")
    }
}
