package app.camera3

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/** A transfer waiting to start. */
interface PendingTransfer

/**
 * The transfer held back until it can start: [pendingTransfer], waiting since [pendingSince] (ms),
 * and the job that will run it ([pendingTask]). All three change only under [mutex].
 */
class TransferQueue {
    val mutex = Mutex()
    var pendingTransfer: PendingTransfer? = null
    var pendingSince: Long = 0L
    var pendingTask: Job? = null
}
