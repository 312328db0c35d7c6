/*
 * A callback that cancels the deferred when kind is 0, otherwise completes it with the argument
 * cast to BufferStatus.
 */
package app.camera.session

import app.camera.sony.BufferStatus
import kotlinx.coroutines.CompletableDeferred

class ContinuationCallback(
    val continuation: CompletableDeferred<BufferStatus>,
    val kind: Int
) : (Any?) -> Unit {
    override fun invoke(state: Any?) {
        when (kind) {
            0 -> continuation.cancel(null)
            else -> continuation.complete(state as BufferStatus)
        }
    }
}
