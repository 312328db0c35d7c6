package app.data.store

import com.example.paimalink.util.FileLogger
import java.util.concurrent.Executor

/** Runs each task on [delegate]; a task that throws is logged, so its thread goes on with the next. */
class SafeLoggingExecutor(private val delegate: Executor) : Executor {
    override fun execute(command: Runnable) {
        delegate.execute {
            try {
                command.run()
            } catch (e: Exception) {
                FileLogger.e("Executor", "Background execution failure.", e)
            }
        }
    }
}
