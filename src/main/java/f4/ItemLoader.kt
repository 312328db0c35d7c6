package f4

import app.camera.session.LumixCapture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** One handle's card read: the session generation and card revision it was registered under. */
class ItemLoaderEntry(val sessionId: Long, val revision: Long) {
    var job: Job? = null
}

/**
 * The card reads a Lumix session keeps per object handle. Callers hold its monitor while they
 * change [entries] and [entryRevisions]; [loader] tells whether an entry is still current.
 */
class ItemLoader<K : Long, V : Long>(
    private val scope: CoroutineScope,
    val loader: (Long, Long, Long) -> Boolean,
    private val send: suspend (LumixCapture) -> Unit,
) {
    val entries = HashMap<Long, ItemLoaderEntry>()
    val entryRevisions = MutableStateFlow<Map<Long, Long>>(emptyMap())
    val entryRevisionsState: StateFlow<Map<Long, Long>> = entryRevisions.asStateFlow()

    /**
     * Hands every entry that still passes [loader] on as an ObjectAdded capture, one after another (the entries as
     * they stand when called; callers hold the monitor while they change them).
     */
    suspend fun loadBlock() {
        val block = synchronized(this) { entries.map { it.key to it.value } }
        for ((handle, entry) in block) {
            if (loader(entry.sessionId, handle, entry.revision)) {
                send(LumixCapture(0x4002, handle, cardEpoch = entry.revision))
            }
        }
    }

    /** Hands the handle on as an ObjectAdded capture while the entry still passes [loader]. */
    fun launchLoad(handle: Long, entry: ItemLoaderEntry, retry: Boolean) {
        entry.job?.cancel()
        entry.job = scope.launch {
            if (loader(entry.sessionId, handle, entry.revision)) {
                send(LumixCapture(0x4002, handle, cardEpoch = entry.revision, cardReadRetry = retry))
            }
        }
    }
}
