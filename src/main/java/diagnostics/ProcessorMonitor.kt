package diagnostics

import java.util.concurrent.atomic.AtomicBoolean

/** 处理器运行状态：running 由处理器在启停时置位，TransferActivity 据此判断是否停滞并记录进程运行时长。 */
object ProcessorMonitor {
    val running = AtomicBoolean(false)

    fun recordUptimeMinutes(minutes: Long) {
        DiagnosticsLog.event("process_uptime", "minutes" to minutes, "processorRunning" to running.get())
    }
}
