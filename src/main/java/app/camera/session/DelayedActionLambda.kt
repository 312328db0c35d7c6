package app.camera.session

import app.camera.sony.ShotTimeout
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend lambda with two variants: 0 runs [block] and then reads the timer's remaining delay;
 * any other variant runs variant 0 under `withTimeout`, passing the timer's remaining delay.
 */
internal class DelayedActionLambda(
    private val variant: Int,
    private val timer: ShotTimeout,
    private val block: suspend () -> Any?,
) {
    /**
     * Variant 0 is the inner step. Other variants wrap a fresh variant-0 instance, so nesting is
     * only one level deep.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? = when (variant) {
        0 -> from(timer, block)
        else -> conditional(timer, block)
    }

    companion object {
        /** Runs [block], then reads the timer's remaining delay. */
        suspend fun from(timer: ShotTimeout, block: suspend () -> Any?): Any? {
            // The block runs first, so the delay is read after it finishes.
            val result = block()
            // The remaining delay is read but not used; the block's result is returned as is.
            timer.remainingDelayMs()
            return result
        }

        /** Runs variant 0 under `withTimeout` with the timer's remaining delay. */
        suspend fun conditional(timer: ShotTimeout, block: suspend () -> Any?): Any? =
            kotlinx.coroutines.withTimeout(timer.remainingDelayMs()) { DelayedActionLambda(0, timer, block).invoke(this) }
    }
}
