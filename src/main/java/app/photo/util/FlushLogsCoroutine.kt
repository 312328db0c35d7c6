/*
 * Kind 0 flushes FileLogger synchronously, and any other kind does nothing.
 */
package app.photo.util

import com.example.paimalink.util.FileLogger

class FlushLogsCoroutine(
    private val kind: Int,
) {
    fun run(): Any = when(kind) {
        0 -> FileLogger.flushBlocking()
        else -> Unit
    }
}
