package app.camera.sony

import app.camera.sony.PtpException
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * Bounded cache of thumbnail loads keyed by file name. Callers asking for the same file share one
 * load, and a failed load is remembered per file name until [clear].
 */
internal class ThumbnailCache(
    private val capacity: Int = 64,
) {
    /**
     * Insertion order lets trimToCapacity drop the oldest entries first. This map is also the lock
     * for both maps.
     */
    private val pending = LinkedHashMap<String, CompletableDeferred<ByteArray>>()
    private val failures = HashMap<String, Failure>()

    suspend fun getOrLoad(
        fileName: String,
        load: suspend () -> ByteArray?,
    ): ByteArray {
        // Reuse a cached or in-flight load, replay a remembered failure, or register a new load.
        val (deferred, joined) = synchronized(pending) {
            // A remembered failure whose retry time has passed is forgotten together with its
            // finished entry, so this call loads again. A retry time of 0 never passes.
            failures[fileName]?.takeIf {
                it.retryNotBeforeNs != 0L && System.nanoTime() - it.retryNotBeforeNs >= 0
            }?.let {
                failures.remove(fileName)
                if (pending[fileName]?.isCompleted == true) pending.remove(fileName)
            }
            // A caller that finds an entry awaits the same deferred, so it never runs its own
            // load.
            pending[fileName]?.let { return@synchronized it to true }
            val failure = failures[fileName]
            if (failure != null) {
                // A remembered failure comes back as a new, already failed deferred. Busy failures
                // rethrow as SonyBusyException and all others as PtpException.
                return@synchronized CompletableDeferred<ByteArray>().apply {
                    completeExceptionally(
                        if (failure.busy) SonyBusyException(failure.message)
                        else PtpException(failure.message),
                    )
                } to true
            }
            CompletableDeferred<ByteArray>().also {
                pending[fileName] = it
                // Trimming skips in-flight loads, so several concurrent loads can hold the map
                // above capacity.
                trimToCapacity()
            } to false
        }
        if (joined) return deferred.await()
        try {
            val bytes = load()
                ?.takeIf { it.isNotEmpty() }
                ?: throw PtpException("相机未返回缩略图")
            deferred.complete(bytes)
        } catch (error: CancellationException) {
            // A cancelled load records no failure, so a later call retries. The identity check
            // leaves alone an entry registered after clear.
            synchronized(pending) {
                if (pending[fileName] === deferred) pending.remove(fileName)
            }
            deferred.cancel(error)
            throw error
        } catch (error: Exception) {
            synchronized(pending) {
                failures[fileName] = error.toFailure()
            }
            deferred.completeExceptionally(error)
        } finally {
            // Trimming runs again because this entry is now completed and can be evicted.
            synchronized(pending) { trimToCapacity() }
        }
        return deferred.await()
    }

    suspend fun getThumbnail(fileName: String, load: suspend () -> ByteArray?): ByteArray = getOrLoad(fileName, load)

    /**
     * For example, a non-PtpException failure sets retryNotBeforeNs to now plus 5 s. The message
     * is truncated to 160 characters.
     */
    private fun Exception.toFailure(): Failure = Failure(
        retryNotBeforeNs = if (this is PtpException) 0L else System.nanoTime() + 5_000_000_000L,
        message = message.orEmpty().take(160),
        busy = this is SonyBusyException,
    )

    fun clear() = synchronized(pending) { pending.clear(); failures.clear() }

    /** Forgets [fileName]'s finished load and remembered failure, so the next call loads again. */
    fun evict(fileName: String) = synchronized(pending) {
        if (pending[fileName]?.isCompleted == true) pending.remove(fileName)
        failures.remove(fileName)
    }

    // Drops completed entries, oldest first, while the cache is over capacity.
    private fun trimToCapacity() {
        val iterator = pending.iterator()
        while (pending.size > capacity && iterator.hasNext()) if (iterator.next().value.isCompleted) iterator.remove()
    }
}
