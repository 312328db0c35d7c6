package work

import com.example.paimalink.util.FileLogger
import java.util.concurrent.atomic.AtomicInteger

/** Counts long background jobs (the APK download) that are running; begin/end come in pairs. */
object BackgroundWork {
    val active = AtomicInteger(0)

    fun begin() {
        FileLogger.i("BackgroundWork", "后台任务开始, active=${active.incrementAndGet()}")
    }

    fun end() {
        FileLogger.i("BackgroundWork", "后台任务结束, active=${active.updateAndGet { (it - 1).coerceAtLeast(0) }}")
    }
}
