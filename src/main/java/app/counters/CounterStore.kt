package app.counters

import com.example.paimalink.util.FileLogger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The counters at one [generation]: each key's count. */
data class CounterState(val generation: Long, val counts: Map<String, Int>)

/**
 * Named counters kept in [file] (the generation on the first line, then one "key=count" line each). [ensureLoaded]
 * reads them once; [commit] replaces them with a state of the current generation and writes the file.
 */
class CounterStore(private val file: File) {
    private val lock = Mutex()
    private var loaded = false

    var generation: Long = 0L
        private set
    var counts: Map<String, Int> = emptyMap()
        private set

    suspend fun ensureLoaded() = lock.withLock {
        if (loaded) return@withLock
        val lines = withContext(Dispatchers.IO) { if (file.isFile) file.readLines() else emptyList() }
        generation = lines.firstOrNull()?.toLongOrNull() ?: 0L
        counts = lines.drop(1).mapNotNull { line ->
            line.substringAfterLast('=').toIntOrNull()?.let { line.substringBeforeLast('=') to it }
        }.toMap()
        loaded = true
    }

    /** Stores [state] (for [reason]) unless a commit since it was read moved the generation on; true when written. */
    suspend fun commit(state: CounterState, reason: Int): Boolean = lock.withLock {
        if (state.generation != generation) return@withLock false
        val next = generation + 1
        val text = (listOf(next.toString()) + state.counts.map { (key, count) -> "$key=$count" }).joinToString("\n")
        val written = runCatching { withContext(Dispatchers.IO) { file.writeText(text) } }.isSuccess
        if (written) {
            generation = next
            counts = state.counts
        }
        FileLogger.i("CounterStore", "计数提交: reason=$reason, generation=$next, written=$written")
        written
    }
}
