/*
 * Records a crash that happens before the main crash handler exists. Unless disabled, it writes
 * the timestamp, thread name and stack trace to crash_early_<timestamp>.log after passing them
 * through SecretRedactor. It then hands the throwable on to the previous handler.
 */
package app.photo.util

class EarlyCrashRecorder(
    private val crashDir: java.io.File,
    private val defaultHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    private val clock: () -> Long = System::currentTimeMillis

    companion object {

        @Volatile
        var installed: EarlyCrashRecorder? = null

        private val lock = Any()
    }

    @Volatile
    var disabled: Boolean = false

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        if (!disabled) {
            try {
                val ts = clock()
                crashDir.mkdirs()
                val sb = StringBuilder()
                sb.append("=== 启动早期崩溃（EnhancedCrashHandler 安装前） ===\n")
                sb.append("时间戳: $ts\n")
                sb.append("线程: ${thread.name}\n\n")
                val sw = java.io.StringWriter()
                val pw = java.io.PrintWriter(sw)
                throwable.printStackTrace(pw)
                pw.close()
                sb.append(sw.toString())
                val file = java.io.File(crashDir, "crash_early_${ts}.log")
                file.writeText(SecretRedactor.redact(sb.toString()))
            } catch (e: Exception) {
                android.util.Log.e("EarlyCrashRecorder", "早期崩溃日志保存失败", e)
            }
        }
        // Runs whether or not the log was written, including when disabled.
        defaultHandler?.uncaughtException(thread, throwable)
    }
}
