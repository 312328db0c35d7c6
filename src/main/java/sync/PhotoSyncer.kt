package sync

import syncdata.SyncRequest
import syncdata.SyncTarget

/** Runs one photo sync at a time through [transfer]; [isSyncing] is true while one runs. */
class PhotoSyncer(private val transfer: suspend (SyncRequest, SyncTarget) -> Unit) {
    @Volatile
    var isSyncing: Boolean = false

    suspend fun sync(request: SyncRequest, target: SyncTarget) {
        val started = synchronized(this) {
            if (isSyncing) false else { isSyncing = true; true }
        }
        if (!started) return
        try {
            transfer(request, target)
        } finally {
            isSyncing = false
        }
    }
}
