package app.camera.session

import kotlin.jvm.internal.Ref

/** Suspend lambda that stores each received value in [ref]. */
internal class FlagUpdateLambda(private val variant: Int, private val ref: Ref.BooleanRef) {
    /**
     * Only the latest value is kept; each call overwrites the previous one.
     */
    suspend operator fun invoke(value: Boolean) { ref.element = value }
}
