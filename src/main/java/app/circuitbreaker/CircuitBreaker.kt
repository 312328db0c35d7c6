/*
 * Guards a suspend block with a closed, open and half-open breaker whose state and failure count
 * are shared by all callers and are only read or changed while holding one mutex. invoke takes a
 * snapshot of the state under the lock, then runs the block outside it, sending the call to
 * runClosed, to runHalfOpen, or to an immediate failure while the open timeout has not yet passed.
 * The run methods update the counters and the state through recordFailure, recordSuccess and
 * setState, which expect their caller to already hold the mutex.
 */
package app.circuitbreaker

import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Closed / open / half-open breaker. Failures of the guarded block, and rejections while
 * the breaker is open, are handed back as [Result.failure] instead of being thrown.
 */
class CircuitBreaker(
    private val openTimeout: Duration,
) {
    private val breakerName = "crash-upload"
    /**
     * Failures are counted one after another: any success in closed state resets the count, so
     * fail, fail, success, fail leaves it at 1, and only three failures in a row open the breaker.
     */
    private val failureThreshold = 3
    private val successThreshold = 1
    private val logTag = "CircuitBreaker-$breakerName"
    private val mutex = Mutex()
    private var failureCount = 0
    private var state: CircuitState = CircuitState.ClosedState

    suspend operator fun <T> invoke(block: suspend () -> T): Result<T> {
        // Only the state check happens under the lock, so a slow guarded block never holds the
        // mutex while other callers wait.
        val (s, canProceed) = mutex.withLock {
            val current = state
            current to when (current) {
                is CircuitState.OpenState ->
                    System.currentTimeMillis() - current.openedAt >= openTimeout.inWholeMilliseconds
                is CircuitState.HalfOpenState -> true
                is CircuitState.ClosedState -> true
            }
        }
        return when (s) {
            is CircuitState.OpenState -> {
                if (canProceed) {
                    // Open timeout has passed: let a trial call through in half-open state.
                    mutex.withLock {
                        // Another caller may have switched the state between the two locked
                        // sections, so the state is checked again here and only one caller makes
                        // the change to half-open.
                        if (state is CircuitState.OpenState) {
                            setState(CircuitState.HalfOpenState(0))
                        }
                    }
                    runHalfOpen(block)
                } else {
                    // For example, with a 30000ms timeout and a breaker opened 12000ms ago, the
                    // remaining time is 18000ms.
                    val remaining = openTimeout.inWholeMilliseconds - (System.currentTimeMillis() - s.openedAt)
                    FileLogger.w(logTag, "断路器已打开，拒绝请求 (剩余 ${remaining}ms)")
                    Result.failure(CircuitOpenException("断路器 '$breakerName' 已打开，剩余 ${remaining}ms"))
                }
            }
            is CircuitState.HalfOpenState -> runHalfOpen(block)
            is CircuitState.ClosedState -> runClosed(block)
        }
    }

    private suspend fun <T> runClosed(block: suspend () -> T): Result<T> {
        return try {
            val result = block()
            mutex.withLock { failureCount = 0 }
            Result.success(result)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is never counted as a failure and the coroutine
            // still stops.
            throw e
        } catch (e: Exception) {
            mutex.withLock { recordFailure(e) }
            Result.failure(e)
        }
    }

    private suspend fun <T> runHalfOpen(block: suspend () -> T): Result<T> {
        return try {
            val result = block()
            mutex.withLock { recordSuccess() }
            Result.success(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutex.withLock {
                val s = state
                // The breaker is reopened only if it is still half-open, so a failure that arrives
                // after another call has already closed or reopened it changes nothing.
                if (s is CircuitState.HalfOpenState) {
                    FileLogger.e(logTag, "半开状态失败，重新打开断路器", e)
                    setState(CircuitState.OpenState(System.currentTimeMillis()))
                    failureCount = 0
                }
            }
            Result.failure(e)
        }
    }

    private fun recordFailure(error: Exception) {
        failureCount++
        FileLogger.w(logTag, "失败计数: $failureCount/$failureThreshold", error)
        if (failureCount >= failureThreshold) {
            FileLogger.e(logTag, "达到失败阈值，打开断路器")
            setState(CircuitState.OpenState(System.currentTimeMillis()))
        }
    }

    private fun recordSuccess() {
        // If the state is no longer half-open, the success is ignored.
        val s = state as? CircuitState.HalfOpenState ?: return
        val next = s.successCount + 1
        FileLogger.i(logTag, "半开状态成功: $next/$successThreshold")
        // Because successThreshold is 1, the first half-open success closes the breaker.
        if (next >= successThreshold) {
            FileLogger.i(logTag, "达到成功阈值，关闭断路器")
            setState(CircuitState.ClosedState)
            failureCount = 0
        } else {
            setState(CircuitState.HalfOpenState(next))
        }
    }

    private fun setState(newState: CircuitState) {
        val previous = state
        state = newState
        // A log line is written only when the kind of state changes, so a move such as
        // HalfOpenState(0) to HalfOpenState(1) is not logged.
        if (previous::class != newState::class) {
            FileLogger.i(logTag, "状态转换: ${previous::class.simpleName} -> ${newState::class.simpleName}")
        }
    }
}
