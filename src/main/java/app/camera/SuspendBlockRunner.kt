/*
 * Runs a suspend block in a scope; variant 1 discards the block's result and returns Unit, other
 * variants return the result.
 */
package app.camera

import kotlinx.coroutines.CoroutineScope

class SuspendBlockRunner(
    private val block: suspend () -> Any?,
    private val variant: Int
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (variant) {
            // Runs the block only for its effect
            1 -> {
                block()
                Unit
            }
            else -> block()
        }
    }
}
