/*
 * Appends byte chunks to a log file through one stream that stays open across calls. It flushes at
 * most once per second unless a flush is forced, and pending tracks bytes written since the last
 * flush.
 */
package app.photo.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class LogFileWriter {
    private var stream: FileOutputStream? = null
    private var file: File? = null
    private var pending: Boolean = false
    private var lastFlushTime: Long? = null
    private val clock: () -> Long = { System.currentTimeMillis() }
    private val flusher: (FileOutputStream) -> Unit = { it.flush() }
    fun write(path: File, content: ByteArray, forceFlush: Boolean): Boolean {
        val current = stream
        // Reopens when the path changes or the file was deleted; the old stream is flushed, then
        // closed even if the flush throws.
        if (current == null || file != path || !path.exists()) {
            if (current != null) {
                try {
                    flush()
                } finally {
                    closeStream()
                }
            }
            stream = FileOutputStream(path, true)
            file = path
        }
        try {
            stream!!.write(content)
        } catch (e: IOException) {
            // Closing lets the next write reopen the file.
            closeStream()
            throw e
        }
        pending = true
        val now = clock()
        val last = lastFlushTime
        // 强制刷新，或距上次刷新已满 1 秒时才刷新
        if (forceFlush || last == null || now - last >= 1000L) {
            flusher(stream!!)
            pending = false
            lastFlushTime = now
        }
        return pending
    }
    fun flush() {
        val current = stream ?: return
        if (!pending) {
            return
        }

        val now = clock()
        flusher(current)
        pending = false
        lastFlushTime = now
    }
    fun closeStream() {
        try {
            stream?.close()
        } catch (_: IOException) {
        }
        stream = null
        file = null
        pending = false
    }
}
