package app.camera.session

import app.camera.sony.BufferStatus

class ContinuationCallback(
    val continuation: f6.p<BufferStatus>,
    val kind: Int
) : (Any?) -> Unit {
    /**
     * Kind 0 cancels; any other kind casts state to BufferStatus, throwing if it is not one.
     */
    override fun invoke(state: Any?) {
        when (kind) {
            0 -> continuation.cancel(null)
            else -> continuation.N(state as BufferStatus)
        }
    }
}
