/*
 * Pairs a Mutex, a new one by default, with a mutable UploadQueueManager owner that is null by
 * default.
 */
package app.camera3

import kotlinx.coroutines.sync.Mutex

data class MutexEntry(
        val mutex: Mutex = Mutex(),
        var owner: UploadQueueManager? = null
    ) {
        override fun toString(): String = "Entry(mutex=$mutex, owner=$owner)"
    }
