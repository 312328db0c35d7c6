package app.diskcache

import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * The LRU store a [CacheHolder] keeps in [directory]: each [DiskLruEntry] owns two value files,
 * and the "journal" file records them (CLEAN key len0 len1, DIRTY key, REMOVE key). The cleanup
 * task (BackgroundTask kind 2) trims it to [maxSize] and rewrites the journal once
 * [operationsSinceRewrite] reaches 2000.
 */
class DiskJournal(
    val maxSize: Long,
    @JvmField val fileSystem: FileSystem,
    @JvmField val directory: Path,
    val cleanupDispatcher: CoroutineDispatcher,
) {
    val journalFile = directory / JOURNAL_FILE
    val journalFileTmp = directory / JOURNAL_FILE_TMP
    val journalFileBackup = directory / JOURNAL_FILE_BACKUP

    /** Access-ordered, so iteration starts at the least recently used entry. */
    val lruEntries = LinkedHashMap<String, DiskLruEntry>(0, 0.75f, true)
    var size = 0L
    var operationsSinceRewrite = 0
    var journalWriter: BufferedSink? = null
    var initialized = false
    var closed = false
    var mostRecentTrimFailed = false
    var mostRecentRebuildFailed = false

    /**
     * Removes [entry] and its files. An entry with open snapshots or an editor is only marked a
     * zombie (and DIRTY in the journal); Snapshot.close evicts it once the last snapshot closes.
     */
    fun evict(entry: DiskLruEntry): Boolean {
        if (entry.lockCount > 0) {
            journalWriter?.apply { writeUtf8("$DIRTY ${entry.key}\n"); flush() }
        }
        if (entry.lockCount > 0 || entry.currentEditor != null) {
            entry.zombie = true
            return true
        }
        for (i in 0 until 2) {
            fileSystem.delete(entry.cleanFiles[i] as Path)
            size -= entry.lengths[i]
            entry.lengths[i] = 0
        }
        operationsSinceRewrite++
        journalWriter?.apply { writeUtf8("$REMOVE ${entry.key}\n"); flush() }
        lruEntries.remove(entry.key)
        return true
    }

    /** Evicts least recently used entries (zombies skipped) until [size] fits [maxSize]. */
    @Throws(IOException::class)
    fun trimToSize() {
        while (size > maxSize) {
            val oldest = lruEntries.values.firstOrNull { !it.zombie } ?: return
            evict(oldest)
        }
        mostRecentTrimFailed = false
    }

    /** Writes a fresh journal of the live entries through a temporary file, then appends to it. */
    @Throws(IOException::class)
    fun writeJournal() {
        journalWriter?.close()
        fileSystem.write(journalFileTmp) {
            writeUtf8("$MAGIC\n$VERSION\n1\n2\n\n")
            for (entry in lruEntries.values) {
                if (entry.currentEditor != null) {
                    writeUtf8("$DIRTY ${entry.key}\n")
                } else {
                    writeUtf8("$CLEAN ${entry.key}")
                    for (length in entry.lengths) writeUtf8(" $length")
                    writeUtf8("\n")
                }
            }
        }
        if (fileSystem.exists(journalFile)) {
            fileSystem.atomicMove(journalFile, journalFileBackup)
            fileSystem.atomicMove(journalFileTmp, journalFile)
            fileSystem.delete(journalFileBackup)
        } else {
            fileSystem.atomicMove(journalFileTmp, journalFile)
        }
        journalWriter = fileSystem.appendingSink(journalFile).buffer()
        operationsSinceRewrite = 0
        mostRecentRebuildFailed = false
    }

    companion object {
        const val JOURNAL_FILE = "journal"
        const val JOURNAL_FILE_TMP = "journal.tmp"
        const val JOURNAL_FILE_BACKUP = "journal.bkp"
        const val MAGIC = "libcore.io.DiskLruCache"
        const val VERSION = "1"
        const val CLEAN = "CLEAN"
        const val DIRTY = "DIRTY"
        const val REMOVE = "REMOVE"
    }
}
