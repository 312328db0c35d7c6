package mtp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Runs MTP operations one at a time: [operationMutex] serialises them, and [activeScope] is the
 * scope of the operation running now (null between operations).
 */
class MtpOperationQueue {
    @Volatile
    var activeScope: CoroutineScope? = null

    companion object {
        val operationMutex = Mutex()
    }
}
