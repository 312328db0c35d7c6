package app.diskcache

import okio.Path

/**
 * The open edit of one [DiskLruEntry]; while an entry holds one, it gives no snapshot and the
 * journal lists it DIRTY.
 */
class Editor(@JvmField val entry: DiskLruEntry) {
    /**
     * Runs [write] (it fills the entry's dirty files), then commits the edit: each dirty file written becomes the
     * clean one, the journal lists the entry CLEAN and the entry gives snapshots again; the store is trimmed when
     * it outgrows its size. An entry evicted while edited drops the written files and leaves the store.
     */
    suspend fun flush(write: (suspend () -> Unit)?) {
        write?.invoke()
        val cache = entry.cache
        synchronized(cache) {
            if (entry.zombie) {
                for (i in 0 until 2) cache.fileSystem.delete(entry.dirtyFiles[i] as Path)
                entry.currentEditor = null
                cache.evict(entry)
                return
            }
            for (i in 0 until 2) {
                val dirty = entry.dirtyFiles[i] as Path
                if (!cache.fileSystem.exists(dirty)) continue
                val clean = entry.cleanFiles[i] as Path
                cache.fileSystem.atomicMove(dirty, clean)
                val length = cache.fileSystem.metadata(clean).size ?: 0L
                cache.size += length - entry.lengths[i]
                entry.lengths[i] = length
            }
            entry.currentEditor = null
            entry.readable = true
            cache.operationsSinceRewrite++
            cache.journalWriter?.apply {
                writeUtf8("${DiskJournal.CLEAN} ${entry.key} ${entry.lengths[0]} ${entry.lengths[1]}\n")
                flush()
            }
            if (cache.size > cache.maxSize) cache.trimToSize()
        }
    }
}
