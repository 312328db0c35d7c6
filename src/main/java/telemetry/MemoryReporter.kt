package telemetry

import android.os.Debug
import diagnostics.DiagnosticsLog
import java.util.concurrent.atomic.AtomicReference

/** Periodic memory report of the process, written as a diagnostics event. */
object MemoryReporter {
    /** elapsedRealtime of the last report; null until the first one. */
    val lastReportAt = AtomicReference<Long?>(null)

    fun report(uptimeMinutes: Long) {
        val runtime = Runtime.getRuntime()
        val mb = 1024L * 1024L
        DiagnosticsLog.event(
            "memory",
            "uptimeMin" to uptimeMinutes,
            "heapUsedMb" to (runtime.totalMemory() - runtime.freeMemory()) / mb,
            "heapMaxMb" to runtime.maxMemory() / mb,
            "nativeMb" to Debug.getNativeHeapAllocatedSize() / mb
        )
    }
}
