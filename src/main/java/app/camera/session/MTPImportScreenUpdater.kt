package app.camera.session

import app.camera.LambdaDispatcher
import app.camera.ResumableTask
import app.camera.TransferCoroutine
import app.ui.transfer.ReprintCoroutine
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
    val frameQueue = Channel<LumixCapture>(capacity = 64)
    val commandQueue = Channel<LumixCapture>(capacity = Channel.RENDEZVOUS)
    val resultQueue = Channel<LumixCapture>(capacity = Channel.RENDEZVOUS)
    val job = Mutex()
    // Started lazily on the first queued capture
    val worker: Job = scope.launch(Dispatchers.IO, CoroutineStart.LAZY, ReprintCoroutine(this, file, null))

    init {
        worker.invokeOnCompletion(LambdaDispatcher(this, 12))
    }

    suspend fun runLoop(transfer: TransferCoroutine) {
        while (coroutineContext.isActive && dispatch(transfer)) {
        }
    }

    suspend fun dispatch(handler: suspend (LumixCapture) -> Unit): Boolean {
        // The mutex is held across the handler, so only one capture is handled at a time.
        return job.withLock {
            // A closed command channel yields false without calling the handler, which ends
            // runLoop.
            val capture = commandQueue.receiveCatching().getOrNull() ?: return@withLock false
            handler.invoke(capture)
            // The follow-up step runs under NonCancellable, so it finishes even if the caller is
            // cancelled.
            withContext(NonCancellable, ResumableTask(this@MTPImportScreenUpdater, null, 13))
            true
        }
    }

    suspend fun execute(capture: LumixCapture) {
        worker.start()
        // Strip the thumbnail data before queueing the capture
        val trimmed = capture.photoInfo?.let { info ->
            info.thumbnailData?.let { capture.copy(photoInfo = info.copy(thumbnailData = null)) }
        } ?: capture
        try {
            frameQueue.send(trimmed)
        } catch (err: CancellationException) {
            coroutineContext.ensureActive()
            if (worker.isActive) throw err
        }
    }
}
