/*
 * Accepts or rejects one file per call, with kind choosing the rule.
 */
package app.photo.util

import com.example.paimalink.util.FileLogger
import java.io.File
import java.io.FileFilter

/**
 * 日志文件过滤器：kind 0/1 匹配 crash_retry_*.log，kind 2 匹配任意 .log 文件，
 * 其余交给 FileLogger 判断。
 */
class LogFileFilter(
    private val kind: Int,
) : FileFilter {
    override fun accept(file: File): Boolean = when(kind) {
        // The isFile check keeps directories with matching names out.
        0, 1 -> file.isFile && file.name.startsWith("crash_retry_") && file.name.endsWith(".log")
        2 -> file.isFile && file.name.endsWith(".log")
        else -> FileLogger.isLogFile(file)
    }
}
