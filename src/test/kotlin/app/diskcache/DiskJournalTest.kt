package app.diskcache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DiskJournalTest {
    private val fs = FileSystem.SYSTEM
    private val journal = DiskJournal(10, fs, Files.createTempDirectory("dj").toFile().toOkioPath(), Dispatchers.IO)

    private fun add(key: String, length: Long): DiskLruEntry {
        val entry = DiskLruEntry(journal, key)
        fs.write(entry.cleanFiles[0] as Path) { writeUtf8("x".repeat(length.toInt())) }
        fs.write(entry.cleanFiles[1] as Path) {}
        entry.lengths[0] = length
        entry.readable = true
        journal.lruEntries[key] = entry
        journal.size += length
        return entry
    }

    @Test
    fun trimEvictsLeastRecentlyUsedAndJournalsIt() {
        val a = add("a", 6)
        add("b", 6)
        journal.writeJournal()
        journal.trimToSize()
        assertFalse(fs.exists(a.cleanFiles[0] as Path))
        assertEquals(listOf("b"), journal.lruEntries.keys.toList())
        assertEquals(6L, journal.size)
        journal.journalWriter!!.flush()
        assertTrue(fs.read(journal.journalFile) { readUtf8() }.endsWith("CLEAN a 6 0\nCLEAN b 6 0\nREMOVE a\n"))
    }

    @Test
    fun openSnapshotDefersEvictionUntilClosed() {
        val a = add("a", 6)
        val snapshot = a.snapshot()!!
        journal.evict(a)
        assertTrue(a.zombie && fs.exists(a.cleanFiles[0] as Path))
        snapshot.close()
        assertFalse(fs.exists(a.cleanFiles[0] as Path))
    }

    @Test
    fun entryEvictedWhileEditedLeavesTheStoreWhenTheEditEnds() {
        val a = add("a", 6)
        val editor = Editor(a).also { a.currentEditor = it }
        journal.evict(a)
        runBlocking { editor.flush { fs.write(a.dirtyFiles[0] as Path) { writeUtf8("yy") } } }
        assertFalse(fs.exists(a.cleanFiles[0] as Path) || fs.exists(a.dirtyFiles[0] as Path))
        assertTrue(journal.lruEntries.isEmpty() && a.snapshot() == null)
        assertEquals(0L, journal.size)
    }
}
