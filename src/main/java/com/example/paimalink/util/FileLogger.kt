/*
 * Passes each log call through a level filter and secret redaction, prints it to Logcat, then
 * queues a LogEntry onto a single-thread scheduled executor that appends it to a per-day file
 * through LogFileWriter. Writing, daily file switching, delayed syncing, cleanup and clearing all
 * run as tasks on that one writer thread, so they run in the order they were queued. Apart from
 * the reset in initialize, they are the only code that touches currentDate and currentLogFile.
 * initialize sets the directory and level. flushBlocking and flush let callers wait until every
 * task queued so far has run and logWriter.flush has completed.
 */
package com.example.paimalink.util

import android.content.Context
import android.util.Log
import app.photo.util.ButtonLabel
import app.photo.util.LogEntry
import app.photo.util.LogFileWriter
import app.photo.util.SecretRedactor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileFilter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import app.photo.util.LoggingThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 文件日志系统
 *
 * 特性：
 * - 同时输出到 Logcat 和文件
 * - 自动按日期分文件
 * - 自动清理旧日志
 * - 日志级别可配置
 * - 敏感信息脱敏
 */
object FileLogger {
    
    private const val LOG_DIR_NAME = "logs"
    private const val LOG_FILE_PREFIX = "paimalink_"
    private const val LOG_FILE_EXTENSION = ".log"
    private const val DATE_FORMAT = "yyyy-MM-dd"
    private const val TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"
    
    // 日志文件保留天数
    private const val MAX_LOG_DAYS = 7

    private const val WRITER_THREAD_NAME = "FileLogger-Writer"

    // 延迟同步间隔
    private const val FLUSH_INTERVAL_MS = 1000L

    // 日志级别
    @Volatile
    private var currentLogLevel: ButtonLabel = ButtonLabel.DEBUG

    // 日志目录
    @Volatile
    private var logDir: File? = null

    // 当前日志文件
    private var currentLogFile: File? = null
    /**
     * Empty means no day is selected yet, so the next write picks a file in updateLogFile;
     * initialize and clearAllLogs reset it to force that.
     */
    private var currentDate: String = ""

    // 单线程写入器，守护线程
    private val writerExecutor = ScheduledThreadPoolExecutor(1, LoggingThreadFactory())

    @JvmStatic
    fun newWriterThread(runnable: Runnable): Thread =
        Thread(runnable, WRITER_THREAD_NAME).apply {
            // A daemon thread does not keep the process alive, and flushBlocking recognizes a
            // writer thread by the name set here.
            isDaemon = true
        }
    private val logWriter = LogFileWriter()
    /**
     * Set while a delayed sync is pending, so a burst of writes schedules at most one sync per
     * interval.
     */
    private val isDelayedSyncScheduled = AtomicBoolean(false)

    /** 日期格式化器 */
    private val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())

    /** 时间戳格式化器 */
    private val timestampFormat = SimpleDateFormat(TIMESTAMP_FORMAT, Locale.getDefault())
    
    /**
     * 初始化日志系统
     */
    @Synchronized
    fun initialize(context: Context, logLevel: ButtonLabel = ButtonLabel.DEBUG) {
        // On re-initialization, queued writes are drained first so they finish before logDir
        // changes; a timeout only logs a warning and continues.
        if (logDir != null && !flushBlocking()) {
            android.util.Log.w("FileLogger", "重新初始化前等待日志 writer 排空超时")
        }

        currentLogLevel = logLevel

        logDir = File(context.filesDir, LOG_DIR_NAME)

        // 创建日志目录
        if (logDir?.exists() == false) {
            logDir?.mkdirs()
        }
        
        // 初始化当前日期和日志文件
        currentDate = ""
        currentLogFile = null
        
        // 清理旧日志
        cleanOldLogs()
        
        // These messages are queued after the cleanup task and pass the normal level filter, so
        // with a level above INFO they are dropped.
        i("FileLogger", "日志系统已初始化，日志目录: ${logDir?.absolutePath}")
        i("FileLogger", "当前日志等级: ${currentLogLevel.displayName} (${currentLogLevel.name})")
        i("FileLogger", "✅ 写入模式：每条日志立即写入内核，fsync 约 1 秒合并（WARN/ERROR 立即同步）")
    }
    
    /**
     * 设置日志级别
     */
    fun setLogLevel(level: ButtonLabel) {
        val old = currentLogLevel
        // The confirmation is filtered by the new level, so switching to WARN drops this INFO
        // message.
        currentLogLevel = level
        i("FileLogger", "日志等级已更新: ${old.displayName} -> ${level.displayName}")
    }
    
    /**
     * 获取当前日志级别
     */
    fun getLogLevel(): ButtonLabel = currentLogLevel

    /**
     * 调试构建使用 VERBOSE，否则使用 DEBUG
     */
    fun defaultLevelFor(isDebug: Boolean): ButtonLabel {
        return if (isDebug) ButtonLabel.VERBOSE else ButtonLabel.DEBUG
    }

    /**
     * 获取所有可用的日志级别
    */
    fun getAllLogLevels(): List<ButtonLabel> {
        return ButtonLabel.values().toList()
    }

    /**
     * Verbose 级别日志
     */
    fun v(tag: String, message: String, throwable: Throwable? = null) {
        log(Log.VERBOSE, tag, message, throwable)
    }
    
    /**
     * Debug 级别日志
     */
    fun d(tag: String, message: String, throwable: Throwable? = null) {
        log(Log.DEBUG, tag, message, throwable)
    }
    
    /**
     * Info 级别日志
     */
    fun i(tag: String, message: String, throwable: Throwable? = null) {
        log(Log.INFO, tag, message, throwable)
    }
    
    /**
     * Warn 级别日志
     */
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        log(Log.WARN, tag, message, throwable)
    }
    
    /**
     * Error 级别日志
     */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        log(Log.ERROR, tag, message, throwable)
    }

    /**
     * 非关键错误日志：以 INFO 级别记录，并带 [NON_CRITICAL] 前缀
     */
    fun eNonCritical(tag: String, message: String, throwable: Throwable? = null) {
        // Because it logs at INFO, it never forces an immediate sync and is dropped when the level
        // is above INFO.
        log(Log.INFO, tag, "[NON_CRITICAL] $message", throwable)
    }
    
    /**
     * 判断日志是否应该被记录
     */
    fun isLoggable(level: ButtonLabel): Boolean {
        // Compares ButtonLabel.level values, while log compares raw android.util.Log priorities
        // against the same field, so both must use one numeric scale.
        return level.level >= currentLogLevel.level
    }
    
    /**
     * 核心日志方法
     */
    private fun log(level: Int, tag: String, message: String, throwable: Throwable? = null) {
        // 检查日志级别
        if (level < currentLogLevel.level) {
            return
        }
        
        // 敏感信息脱敏
        val sanitizedMessage = SecretRedactor.redact(message)
        // The stack trace is rendered to text and redacted too, so Logcat and the file both
        // receive only redacted content.
        val sanitizedThrowable = throwable?.let { t ->
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            t.printStackTrace(pw)
            pw.flush()
            SecretRedactor.redact(sw.toString())
        }

        // 构建完整消息
        val fullMessage = buildString {
            append(sanitizedMessage)
            if (sanitizedThrowable != null) {
                append("\n")
                append(sanitizedThrowable)
            }
        }

        // 输出到 Logcat
        Log.println(level, tag, fullMessage)
        
        // 写入文件
        val entry = LogEntry(
            level = level,
            timestampMs = System.currentTimeMillis(),
            tag = tag,
            message = fullMessage,
        )
        try {
            // The timestamp was taken on the calling thread, so the file date and line time
            // reflect when log was called, not when the writer ran. An entry queued just before
            // midnight still goes into that day's file. Once the executor has stopped, execute
            // throws RejectedExecutionException and the line reaches Logcat only.
            writerExecutor.execute { writeToFileImmediately(entry) }
        } catch (e: RejectedExecutionException) {
            android.util.Log.e("FileLogger", "日志 writer 已停止，无法写入: $tag", e)
        }
    }

    private fun scheduleDelayedSync() {
        // Only the caller that flips false to true schedules a sync; the others return, and the
        // pending sync covers their bytes.
        if (!isDelayedSyncScheduled.compareAndSet(false, true)) return
        try {
            writerExecutor.schedule({
                // The flag is cleared before flushing, so a write during or after this flush can
                // schedule the next sync.
                isDelayedSyncScheduled.set(false)
                try {
                    logWriter.flush()
                } catch (e: Exception) {
                    android.util.Log.e("FileLogger", "延迟同步日志失败", e)
                }
            }, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            // The flag is restored so a later write can try scheduling again.
            isDelayedSyncScheduled.set(false)
        }
    }

    internal fun shouldForceSync(level: Int): Boolean {
        // With android.util.Log priorities this covers WARN, ERROR and ASSERT.
        return level >= Log.WARN
    }
    
    /**
     * 更新日志文件（检查日期）
     */
    private fun updateLogFile(timestampMs: Long) {
        val date = dateFormat.format(Date(timestampMs))
        // The first entry stamped on a new day changes the formatted date and switches
        // currentLogFile to that day's file; later entries that day reuse it.
        if (date != currentDate) {
            currentDate = date
            currentLogFile = File(logDir, "$LOG_FILE_PREFIX$date$LOG_FILE_EXTENSION")
        }
    }
    
    /**
     * 在 IO 线程上等待日志 writer 排空
     */
    suspend fun flush() {
        withContext(Dispatchers.IO) {
            // The boolean result is discarded, so callers of this suspend version cannot tell a
            // timeout from success.
            flushBlocking()
        }
    }
    
    /**
     * 阻塞等待日志 writer 线程处理完已排入队列的写入与刷新任务。
     */
    fun flushBlocking(timeoutMs: Long = 5_000L): Boolean {
        // If the writer thread submitted a task and waited on it, it would block the only thread
        // that could run that task until the timeout, so this case returns at once.
        if (Thread.currentThread().name == WRITER_THREAD_NAME) return true
        return try {
            // Tasks run in queue order, so when this flush task completes, every write queued
            // before it has been processed. A timeout of 0 or less is raised to 1 ms, and timing
            // out does not cancel the task.
            writerExecutor.submit { logWriter.flush() }.get(timeoutMs.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            true
        } catch (e: TimeoutException) {
            android.util.Log.e("FileLogger", "等待日志 writer 排空超时: ${timeoutMs}ms", e)
            false
        } catch (e: Exception) {
            // This covers rejection after the executor has stopped and any exception thrown by
            // logWriter.flush.
            android.util.Log.e("FileLogger", "等待日志 writer 排空失败", e)
            false
        }
    }

    /**
     * 写入日志到文件（立即写入模式）
     * 每条日志立即写入内核，fsync 约 1 秒合并，WARN/ERROR 立即同步
     */
    private fun writeToFileImmediately(entry: LogEntry) {
        try {
            updateLogFile(entry.timestampMs)
            
            val logFile = currentLogFile ?: return
            
            // timestampFormat and dateFormat are SimpleDateFormat instances with mutable state,
            // and they are used only in writer-thread tasks.
            val timestamp = timestampFormat.format(Date(entry.timestampMs))
            val levelStr = getLevelString(entry.level)
            val logLine = "[$timestamp] $levelStr/${entry.tag}: ${entry.message}\n"
            
            // WARN and higher pass forceFlush so they sync right away; when write returns true,
            // the delayed sync is also armed.
            val bytesWritten = logWriter.write(logFile, logLine.toByteArray(), forceFlush = shouldForceSync(entry.level))

            if (bytesWritten) {
                scheduleDelayedSync()
            }
        } catch (e: Exception) {
            android.util.Log.e("FileLogger", "写入日志文件失败", e)
        }
    }
    
    /**
     * 获取日志级别字符串
     */
    private fun getLevelString(level: Int): String {
        return when (level) {
            // Value 1 has its own letter; any value not listed, Log.ASSERT included, prints as U.
            1 -> "P"
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            else -> "U"
        }
    }
    
    /**
     * 清理旧日志
     */
    private fun cleanOldLogs() {
        writerExecutor.execute {
            try {
                val dir = logDir ?: return@execute
                val currentTime = System.currentTimeMillis()
                // Seven days is 604,800,000 ms. Age comes from lastModified, not from the date in
                // the name, and a file exactly that old is kept.
                val maxAge = MAX_LOG_DAYS * 24 * 60 * 60 * 1000L
                
                // listFiles returns null when the directory cannot be listed, which skips the
                // cleanup.
                dir.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_EXTENSION)) {
                        val fileAge = currentTime - file.lastModified()
                        
                        if (fileAge > maxAge) {
                            if (file.delete()) {
                                android.util.Log.i("FileLogger", "删除旧日志文件: ${file.name}")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("FileLogger", "清理旧日志失败", e)
            }
        }
    }
    
    /**
     * 清除所有日志文件
     */
    fun clearAllLogs() {
        writerExecutor.execute {
            try {
                try {
                    // Buffered bytes are flushed and the stream is closed before the files are
                    // deleted; finally closes the stream even if flush throws.
                    logWriter.flush()
                } finally {
                    logWriter.closeStream()
                }

                // Unlike cleanOldLogs, this matches only the prefix, so any file starting with
                // paimalink_ is removed regardless of extension.
                logDir?.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.startsWith(LOG_FILE_PREFIX)) {
                        file.delete()
                    }
                }
                
                // Resetting these makes the next write recompute today's file through
                // updateLogFile.
                currentDate = ""
                currentLogFile = null
                
                android.util.Log.i("FileLogger", "所有日志文件已清除")
            } catch (e: Exception) {
                android.util.Log.e("FileLogger", "清除日志文件失败", e)
            }
        }
    }
    
    /**
     * 获取日志目录
     */
    fun getLogDirectory(): File? {
        return logDir
    }
    
    /** 是否为本应用的日志文件（paimalink_*.log） */
    fun isLogFile(file: File): Boolean =
        file.isFile && file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_EXTENSION)

    /**
     * 获取所有日志文件
     */
    fun getLogFiles(): List<File> {
        // The directory is read on the caller's thread, so listed files may still be receiving
        // queued writes.
        val dir = logDir ?: return emptyList()
        val files = dir.listFiles(FileFilter { file ->
            file.isFile && file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_EXTENSION)
        })
        // Files are sorted newest first by modification time, and a directory that cannot be
        // listed gives an empty list.
        return files?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    /**
     * 启用性能模式：当前级别不高于 DEBUG 时提升为 INFO，以减少磁盘 I/O
     */
    fun enablePerformanceMode() {
        // Only levels at or below Log.DEBUG are raised to INFO; a stricter level is left as it is,
        // so this never makes logging more verbose.
        if (currentLogLevel.level <= Log.DEBUG) {
            setLogLevel(ButtonLabel.INFO)
            i("FileLogger", "✅ 性能模式已启用：自动降低日志级别以减少磁盘I/O")
        }
    }

    /**
     * 禁用性能模式：恢复到指定的日志级别
     */
    fun disablePerformanceMode(originalLevel: ButtonLabel) {
        // The level is restored unconditionally, and the earlier level is not remembered here, so
        // callers must keep it themselves. The message below is dropped if originalLevel is above
        // INFO.
        setLogLevel(originalLevel)
        i("FileLogger", "性能模式已禁用，日志级别恢复为: ${originalLevel.displayName}")
    }
}
