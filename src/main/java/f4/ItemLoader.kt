package f4

import app.camera.session.LumixCapture
import app.camera.session.TransferRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The card reads a Lumix session keeps per object handle: one [TransferRange] (session generation, card
 * revision) each. Callers hold its monitor while they change [entries] and [entryRevisions]; [loader] tells
 * from (generation, handle, revision) whether an entry is still current; [send] hands a capture on.
 */
class ItemLoader<K : Long, V : Long>(
    private val scope: CoroutineScope,
    val loader: (Long, Long, Long) -> Boolean,
    val send: suspend (LumixCapture) -> Unit,
) {
    val entries = HashMap<Long, TransferRange>()
    val entryRevisions = MutableStateFlow<Map<Long, Long>>(emptyMap())
    val entryRevisionsState: StateFlow<Map<Long, Long>> = entryRevisions.asStateFlow()

    /**
     * Hands every entry that still passes [loader] on as an ObjectAdded capture, one after another (the entries as
     * they stand when called; callers hold the monitor while they change them).
     */
    suspend fun loadBlock() {
        val block = synchronized(this) { entries.map { it.key to it.value } }
        for ((handle, entry) in block) {
            if (loader(entry.start, handle, entry.end)) {
                send(LumixCapture(0x4002, handle, cardEpoch = entry.end))
            }
        }
    }

    /**
     * One handle's card read (app.camera.session.FieldContinuation is its frame; it keeps this loader, [range]
     * and the handle across the suspension): while [range] is still the handle's entry and passes [loader], marks
     * it done and hands the handle on as an ObjectAdded capture.
     */
    suspend fun load(handle: K, range: TransferRange) {
        val key = handle.toLong()
        val current = synchronized(this) {
            if (entries[key] !== range || range.done || !loader(range.start, key, range.end)) return@synchronized false
            range.done = true
            true
        }
        if (current) send(LumixCapture(0x4002, key, cardEpoch = range.end))
    }

    /** Hands the handle on as an ObjectAdded capture while the entry still passes [loader]. */
    fun launchLoad(handle: Long, entry: TransferRange, retry: Boolean) {
        entry.job?.cancel()
        entry.job = scope.launch {
            if (loader(entry.start, handle, entry.end)) {
                send(LumixCapture(0x4002, handle, cardEpoch = entry.end, cardReadRetry = retry))
            }
        }
    }
}
