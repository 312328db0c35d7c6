package app.photo.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.example.paimalink.util.FileLogger
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 增强版崩溃捕获：崩溃与疑似 ANR 报告写入 crash_logs，下次启动（及 ANR 报告保存后）经云端日志接口上传；
 * ANR 监控线程见 AnrWatchdogTask。
 */
class EnhancedCrashHandler(val context: Context) : Thread.UncaughtExceptionHandler {

    companion object {
        @Volatile
        var instance: EnhancedCrashHandler? = null

        /** 报告中的异常类名，作为 ANR/崩溃指纹的一部分 */
        val exceptionPattern = Regex("""[\w$.]+(?:Exception|Error)""")

        private val ignoredThreadPrefixes = listOf("ANR-Monitor", "FinalizerDaemon", "FinalizerWatchdogDaemon", "ReferenceQueueDaemon", "HeapTaskDaemon", "Signal Catcher", "Binder:")

        /** 致命错误后的回调（如 FTP 服务器注册的自动重启），崩溃记录写盘后调用 */
        @Volatile
        var onCrash: (() -> Unit)? = null

        fun isIgnoredThread(name: String): Boolean = ignoredThreadPrefixes.any { name.startsWith(it) }

        /** 重试队列的排队、标记与查询步骤，在 owner.retryLock 下逐个进行 */
        @JvmStatic
        suspend fun enqueueRetryFile(owner: EnhancedCrashHandler, name: String, content: String): File =
            owner.retryLock.withLock { owner.enqueueRetryFile(name, content) }

        @JvmStatic
        suspend fun markRetried(owner: EnhancedCrashHandler, key: String) = owner.retryLock.withLock { owner.markRetried(key) }

        @JvmStatic
        suspend fun hasRetried(owner: EnhancedCrashHandler, key: String): Boolean = owner.retryLock.withLock { owner.hasRetried(key) }

        /** 报告已写盘后，异步把待上传报告排队并上传 */
        fun queueRetryAsync(owner: EnhancedCrashHandler, report: String) {
            owner.scope.launch {
                FileLogger.i("EnhancedCrashHandler", "报告已保存(${report.length} 字符)，尝试上传")
                owner.uploadPendingReports()
            }
        }
    }

    /** 主线程心跳：baseline 为最近一次心跳的 uptime，generation 每次心跳加一 */
    class HeartbeatTracker {
        @Volatile var baseline = 0L
        @Volatile var generation = 0L
        @Volatile var lastSeen = 0L
        @Volatile var cachedTick: Long? = null
        @Volatile var pendingTick: Long? = null

        fun remainingUntil(now: Long): Long = now - baseline

        fun resetBaseline(now: Long) {
            baseline = now
            cachedTick = null
            generation++
        }
    }

    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val mainHandler = Handler(Looper.getMainLooper())
    val heartbeatTracker = HeartbeatTracker()
    val checkDelayMs = 1_000L
    val freezeTickThresholdMs = 10_000L
    val anrThresholdMs = 5_000L
    val sampleWindowMs = 30_000L
    val scanDelayMs = 3_000L
    @Volatile var lastHeartbeatAt = 0L

    private val prefs = context.getSharedPreferences("crash_handler_state", Context.MODE_PRIVATE)
    private val crashDir = File(context.getExternalFilesDir(null) ?: context.filesDir, "crash_logs")
    private val earlyCrashDir = File(context.filesDir, "crash_logs")
    private val retryDir = File(context.filesDir, "crash_retry")
    private val reportedAnrFingerprints = mutableSetOf<String>()
    private var anrReportsThisSession = 0

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val sb = StringBuilder("=== 崩溃 ===\n")
            sb.append(header()).append("线程: ${thread.name}\n\n")
            sb.append(throwable.stackTraceToString())
            saveDiagnosticLog(sb.toString())
        } catch (e: Exception) {
            android.util.Log.e("EnhancedCrashHandler", "崩溃日志保存失败", e)
        }
        try {
            onCrash?.invoke()
        } catch (e: Exception) {
            android.util.Log.e("EnhancedCrashHandler", "崩溃回调失败", e)
        }
        defaultHandler?.uncaughtException(thread, throwable)
    }

    /** 读回上次会话的状态：已上报的 ANR 指纹与最后活跃记录 */
    fun restoreState() {
        reportedAnrFingerprints += prefs.getStringSet("anr_fingerprints", emptySet()).orEmpty()
        val last = prefs.getLong("last_active_time", 0L)
        if (last > 0) FileLogger.i("EnhancedCrashHandler", "上次活跃: ${formatTime(last)} (${prefs.getString("last_active_reason", "")})")
    }

    /** 各 Activity 进入前台/后台时记录最后活跃时间 */
    fun registerHooks() {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = updateLastActiveTime(activity, "resumed")
            override fun onActivityPaused(activity: Activity) = updateLastActiveTime(activity, "paused")
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun updateLastActiveTime(activity: Activity, reason: String) {
        prefs.edit().putLong("last_active_time", System.currentTimeMillis())
            .putString("last_active_reason", "${activity.javaClass.simpleName} $reason").apply()
    }

    fun postHeartbeat() = AnrWatchdogTask(this, 1).run()

    fun monitorAnr() = AnrWatchdogTask(this, 0).run()

    fun startAnrKillFallback() {
        val thread = Thread(AnrWatchdogTask(this, 2), "ANR-Monitor-Halt")
        thread.isDaemon = true
        thread.start()
    }

    fun sampleMainThreadStack(mainThread: Thread): String? =
        mainThread.stackTrace.takeIf { it.isNotEmpty() }?.joinToString("\n") { "    at $it" }

    /** true 表示应上报：本会话未超过 3 次，且该栈指纹未上报过 */
    fun isDuplicateAnr(stack: String, now: Long): Boolean {
        val fingerprint = PhotoUtils.sha256Hex(stack.lineSequence().take(8).joinToString("\n").toByteArray())
        synchronized(reportedAnrFingerprints) {
            if (anrReportsThisSession >= 3 || fingerprint in reportedAnrFingerprints) return false
            anrReportsThisSession++
            reportedAnrFingerprints += fingerprint
            prefs.edit().putStringSet("anr_fingerprints", reportedAnrFingerprints.toSet()).putLong("last_anr_time", now).apply()
        }
        return true
    }

    fun buildAnrReport(mainThread: Thread, elapsed: Long, stack: String?): String {
        val sb = StringBuilder("=== 疑似 ANR ===\n")
        sb.append(header()).append("主线程未响应: ${elapsed}ms\n\n主线程:\n")
        sb.append(stack ?: sampleMainThreadStack(mainThread) ?: "(无)").append("\n\n其他线程:\n")
        Thread.getAllStackTraces().map { it.key to (it.value as Any?) }
            .sortedWith(ThreadPriorityComparator(this, mainThread.id))
            .filter { it.first.id != mainThread.id }
            .forEach { (thread, trace) ->
                sb.append("\"${thread.name}\" ${thread.state}\n")
                (trace as Array<*>).take(20).forEach { sb.append("    at $it\n") }
            }
        return sb.toString()
    }

    /** 写入 crash_logs/crash_<时间戳>.log（已脱敏）；失败返回 null */
    fun saveDiagnosticLog(report: String): File? = try {
        crashDir.mkdirs()
        File(crashDir, "crash_${System.currentTimeMillis()}.log").also { it.writeText(SecretRedactor.redact(report)) }
    } catch (e: Exception) {
        FileLogger.e("EnhancedCrashHandler", "诊断日志保存失败", e)
        null
    }

    /** 把保存的崩溃报告（含启动早期崩溃）排入重试队列，再逐个上传 */
    suspend fun uploadPendingReports() {
        scanRetryDirectory(crashDir)
        if (earlyCrashDir != crashDir) scanRetryDirectory(earlyCrashDir)
        drainRetryQueue()
    }

    /** dir 中尚未排队的 .log 报告复制进重试队列 */
    suspend fun scanRetryDirectory(dir: File) {
        dir.listFiles(LogFileFilter(2))?.forEach { file ->
            retryLock.withLock {
                if (!hasRetried(file.name)) {
                    enqueueRetryFile(file.nameWithoutExtension, file.readText())
                    markRetried(file.name)
                }
            }
        }
    }

    val retryLock = Mutex()

    fun hasRetried(key: String): Boolean = prefs.getStringSet("queued_reports", emptySet()).orEmpty().contains(key)

    fun markRetried(key: String) {
        val queued = prefs.getStringSet("queued_reports", emptySet()).orEmpty() + key
        prefs.edit().putStringSet("queued_reports", queued).apply()
    }

    fun enqueueRetryFile(name: String, content: String): File {
        retryDir.mkdirs()
        return File(retryDir, "crash_retry_$name.log").also { it.writeText(content) }
    }

    /** 由旧到新上传重试队列，成功的删除；一次失败即停（下次再试） */
    suspend fun drainRetryQueue() {
        val files = retryDir.listFiles(LogFileFilter(0))?.sortedBy { it.lastModified() }.orEmpty()
        for (file in files) {
            if (!uploadLogFile(file)) return
            file.delete()
        }
    }

    /** 打包为 zip 并经云端日志接口上传，30 秒超时 */
    suspend fun uploadLogFile(file: File): Boolean {
        val zip = File(context.cacheDir, "${file.nameWithoutExtension}.zip")
        return try {
            ZipOutputStream(zip.outputStream()).use { out ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
            val result = withTimeoutOrNull(30_000L) {
                DiagnosticUtil.uploadLogArchive(zip, PhotoUtils.getDeviceId(context), "Android ${Build.VERSION.RELEASE}", DiagnosticUtil.getAppVersion(context))
            }
            FileLogger.i("EnhancedCrashHandler", "崩溃报告上传 ${file.name}: $result")
            result is MessageSuccess
        } catch (e: Exception) {
            FileLogger.e("EnhancedCrashHandler", "崩溃报告上传失败: ${file.name}", e)
            false
        } finally {
            zip.delete()
        }
    }

    /** 删除 7 天前的崩溃日志 */
    suspend fun cleanupOldLogs() {
        val cutoff = System.currentTimeMillis() - 7 * 24 * 3600_000L
        listOf(crashDir, earlyCrashDir, retryDir).forEach { dir ->
            dir.listFiles(LogFileFilter(2))?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
        }
    }

    private fun header(): String =
        "时间: ${formatTime(System.currentTimeMillis())}\n设备: ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}\n" +
            "应用版本: ${DiagnosticUtil.getAppVersion(context)}\n"

    private fun formatTime(time: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))
}
