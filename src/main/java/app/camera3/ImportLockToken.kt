package app.camera3

import ui.dialog.registerManagerAction

/**
 * The registry of upload queues by storage key: each key has one mutex shared by every instance
 * on that storage, and one owner, the instance that is active for it. Reads and swaps of an entry
 * happen under this object's lock.
 */
typealias SynchronizedRegistry = ImportLockToken

object ImportLockToken {
    val mutexes: MutableMap<String, MutexEntry> = HashMap()

    inline fun <T> locked(block: () -> T): T = synchronized(this) { block() }

    fun lookup(storageKey: String): UploadQueueManager? = locked { mutexes[storageKey]?.owner }

    // Builds a queue and makes it the active one for its storage key; the one it replaces is shut down.
    fun getOrCreate(create: () -> UploadQueueManager): UploadQueueManager = create().also { registerManagerAction(it)() }
}
