package app.model.gallery

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the screen's MTP import work in the screen's scope: one import job at a time, plus page
 * loads while the scope lives. Clearing (camera gone, or the user cancels) stops the import.
 */
class CameraMonitor(private val scope: CoroutineScope) {
    var importJob: Job? = null
        private set

    fun launchImport(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = block).also { importJob = it }

    fun launchTask(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    fun isActive(): Boolean = scope.isActive

    fun isReady(): Boolean = isActive()

    /** Cancels the running import, if any. */
    fun cancelImport() {
        importJob?.cancel()
        importJob = null
    }

    fun clear() = cancelImport()

    private var importFinished = CompletableDeferred<Unit>()

    /**
     * Holds the storage preview's MTP session until [finishImport], then runs [block]; the
     * preview's clean-up then hands the camera back to PTP.
     */
    suspend fun reconnect(block: () -> Unit) {
        importFinished.await()
        importFinished = CompletableDeferred()
        block()
    }

    /** Every selected photo is imported: the waiting preview ends. */
    fun finishImport() {
        importFinished.complete(Unit)
    }
}
