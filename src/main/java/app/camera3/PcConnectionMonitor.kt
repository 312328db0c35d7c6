/*
 * Tracks whether the receiving PC is reachable, using the results of probes that the caller
 * reports. A success marks the PC connected, records the latency and bumps generation. A failure
 * is counted only if it carries the current generation, so probes started before the last success
 * are ignored. Both methods are synchronized and publish immutable snapshots through the state
 * flow.
 */
package app.camera3

import com.example.paimalink.util.FileLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 电脑连接监控器。
 *
 * 失效判据采用“连续失败次数 + 距最近成功的时间”，避免单次探测失败立刻掉线。
 * 状态写入统一由 synchronized 保护；通过 generation 过滤过期探测。
 */
class PcConnectionMonitor(val serverAddress: String) {
    private val clock: () -> Long = { System.currentTimeMillis() }
    private val _state = MutableStateFlow(PcConnectionState())
    val state: StateFlow<PcConnectionState> = _state.asStateFlow()

    private var lastSuccessAt: Long? = null
    private var consecutiveFailures = 0
    /**
     * Callers should read this when starting a probe and pass it back to onProbeFailed. Only
     * onProbeSucceeded changes it.
     */
    var generation = 0L
        private set
    private var lastProbeAt: Long? = null

    @Synchronized
    fun onProbeSucceeded(elapsedMs: Long?) {
        val wasConnected = _state.value.isConnected
        lastSuccessAt = clock()
        lastProbeAt = System.nanoTime()
        generation++
        consecutiveFailures = 0
        // A null elapsed time keeps the previous latency, and a measured 0 ms becomes 1.
        val finalMs = if (elapsedMs != null) elapsedMs.coerceAtLeast(1L) else _state.value.latencyMs
        _state.value = PcConnectionState(isConnected = true, latencyMs = finalMs)
        if (!wasConnected) FileLogger.i("PcConnectionMonitor", "接收电脑已连接: server=$serverAddress")
    }

    @Synchronized
    fun onProbeFailed(reason: String, probeGeneration: Long) {
        if (probeGeneration != generation) return
        // The count is capped at 3, so it stays at 3 until the next success resets it.
        consecutiveFailures = (consecutiveFailures + 1).coerceAtMost(3)
        val lastSuccess = lastSuccessAt
        val ageMs = if (lastSuccess == null) null else (clock() - lastSuccess).coerceAtLeast(0L)
        // 连续失败 ≥3 次且距最近成功 ≥15 秒才判定离线。
        val shouldDisconnect = consecutiveFailures >= 3 && (ageMs == null || ageMs >= 15_000L)
        // Example: after three failures with the last success 10 s ago, the state stays connected.
        // A fourth failure at 16 s marks the PC confirmed offline. With no success ever recorded,
        // the third failure is enough.
        if (shouldDisconnect) {
            _state.value = PcConnectionState(isConnected = false, latencyMs = null, isConfirmedOffline = true)
        }
        FileLogger.w("PcConnectionMonitor", "接收电脑探测失败: server=$serverAddress, failures=$consecutiveFailures, lastSuccessAgeMs=$ageMs, connected=${_state.value.isConnected}, reason=$reason")
    }
}
