/*
 * Runs a caller's block over MTP after a policy check, serialized by a mutex so only one fallback
 * runs at a time. Steps happen in order: policy decision, PTP ownership acquire, MTP connect, the
 * block, then cleanup in a non-cancellable context.
 */
package app.mtp.fallback

import camera.ptp.CameraHandoffException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

public class MtpFallbackRunner(
    val ptpAcquire: suspend () -> PtpOwnershipToken?,
    val mtpConnect: suspend () -> Boolean,
    val dispatcher: CoroutineContext,
    val cleanupHandler: suspend () -> Unit,
) {
    val gate = Mutex()

    suspend fun <T> run(
        request: FallbackRequest,
        block: suspend () -> T,
    ): T = gate.withLock {
        val decision = FallbackPolicy.decide(request)
        if (!decision.allowed) {
            // A denied decision becomes a handoff exception whose message carries the metric
            // reason, e.g. policy_denied_legacy_ui_hidden.
            throw CameraHandoffException("policy_${decision.metricReason}", null)
        }
        val token = ptpAcquire()
            ?: throw CameraHandoffException("release_ptp", null)
        var mtpConnected = false
        // A cleanup failure is only reported when the guarded section itself succeeded
        var primaryFailure: Throwable? = null
        try {
            if (!mtpConnect()) {
                throw CameraHandoffException("connect_mtp", null)
            }
            mtpConnected = true
            block()
        } catch (t: Throwable) {
            primaryFailure = t
            throw t
        } finally {
            var cleanupFailure: Throwable? = null
            withContext(NonCancellable) {
                // Cleanup runs only when connect succeeded. NonCancellable lets it finish even if
                // the calling coroutine was cancelled.
                runCatching { if (mtpConnected) cleanupHandler() }
                    .onFailure { cleanupFailure = it }
                mtpConnected = false
            }
            if (primaryFailure == null) {
                cleanupFailure?.let { failure ->
                    throw CameraHandoffException("cleanup", failure)
                }
            }
        }
    }
}
