package app.camera3

/**
 * The registry of upload queues by storage key: each key has one mutex shared by every instance
 * on that storage, and one owner, the instance that is active for it. Reads and swaps of an entry
 * happen under this object's lock.
 */
object ImportLockToken {
    val mutexes: MutableMap<String, MutexEntry> = HashMap()

    inline fun <T> locked(block: () -> T): T = synchronized(this) { block() }

    fun current(storageKey: String): UploadQueueManager? = locked { mutexes[storageKey]?.owner }
}
