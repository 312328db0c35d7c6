package app.camera.session

import app.camera.TransferCoroutine
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MTPImportScreenUpdater(
    scope: CoroutineScope,
    file: File,
    val listener: () -> Unit
) {
    /**
     * Holds up to 64 frames before send suspends; the two rendezvous channels below make each
     * sender wait until a receiver takes the item.
     */
    val controlChannel = Channel<LumixCapture>(capacity = 64)
    val captureChannel = Channel<LumixCapture>(capacity = Channel.RENDEZVOUS)
    val resultChannel = Channel<LumixCapture>(capacity = Channel.RENDEZVOUS)
    val job = Mutex()
    // Started lazily on the first queued capture
    val worker: Job = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) { forwardCaptures() }

    init {
        // Once the worker ends, the queues are cancelled: dispatch sees a closed channel and a
        // capture sent afterwards is dropped by execute.
        worker.invokeOnCompletion { cause ->
            val reason = cause as? CancellationException ?: CancellationException("Lumix capture worker ended")
            controlChannel.cancel(reason)
            captureChannel.cancel(reason)
            resultChannel.cancel(reason)
        }
    }

    /** The stash of queued captures could not be read: the capture session is reported lost. */
    fun onReadFailed() = listener()

    /**
     * The capture worker: hands the queued captures to dispatch one at a time, oldest first, each once the
     * last one came back. (Its file-backed stash for more than 64 queued captures is lost: with the queue
     * full, a new capture waits for room.)
     */
    private suspend fun forwardCaptures() {
        for (capture in controlChannel) {
            captureChannel.send(capture)
            resultChannel.receive()
        }
    }

    suspend fun runLoop(transfer: TransferCoroutine) {
        while (coroutineContext.isActive && dispatch { transfer(it) }) {
        }
    }

    suspend fun dispatch(handler: suspend (LumixCapture) -> Unit): Boolean {
        // The mutex is held across the handler, so only one capture is handled at a time.
        return job.withLock {
            // A closed command channel yields false without calling the handler, which ends
            // runLoop.
            val capture = captureChannel.receiveCatching().getOrNull() ?: return@withLock false
            try {
                handler.invoke(capture)
            } finally {
                // The handled capture goes back to the worker under NonCancellable, so the worker drops
                // it from its queue even if the caller is cancelled.
                withContext(NonCancellable) { resultChannel.send(capture) }
            }
            true
        }
    }

    suspend fun execute(capture: LumixCapture) {
        worker.start()
        // Strip the thumbnail data before queueing the capture
        val trimmed = capture.storedRam?.let { info ->
            info.thumbnailData?.let { capture.copy(storedRam = info.copy(thumbnailData = null)) }
        } ?: capture
        try {
            controlChannel.send(trimmed)
        } catch (err: CancellationException) {
            coroutineContext.ensureActive()
            if (worker.isActive) throw err
        }
    }
}
