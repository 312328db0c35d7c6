/*
 * Wraps one of two suspend jobs as a function of a coroutine scope, chosen by the constructor that
 * built it. The request form runs a camera operation for a session under a timeout. The fling form
 * animates an offset with spline-based decay and reports frames to a fling target. Each
 * constructor fills only its own fields and nulls the rest, so invoke depends on the variant
 * matching them.
 */
package app.camera

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.splineBasedDecay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import app.gesture.FlingTarget
import app.request.RequestOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/**
 * Variant 0 runs a camera session request under a timeout;
 * variant 1 runs a decay fling on an offset animation.
 */
class FlingAnimationCoroutine : suspend (CoroutineScope) -> Any? {
    private val variant: Int
    private val timeoutMs: Long
    private val velocity: Offset
    private val animatable: Animatable<Offset, AnimationVector2D>?
    private val density: Density?
    private val target: FlingTarget?
    private val requestOptions: RequestOptions?
    private val service: PTPCameraService?
    private val session: CameraReadSession?
    private val operation: CameraOperation?

    constructor(
        animatable: Animatable<Offset, AnimationVector2D>,
        velocity: Offset,
        density: Density,
        target: FlingTarget
    ) {
        variant = 1
        this.animatable = animatable
        this.velocity = velocity
        this.density = density
        this.target = target
        // Fields of the request form stay zero or null here, and the fling branch never reads
        // them.
        timeoutMs = 0L
        requestOptions = null
        service = null
        session = null
        operation = null
    }

    constructor(
        requestOptions: RequestOptions?,
        timeoutMs: Long,
        service: PTPCameraService,
        session: CameraReadSession,
        operation: CameraOperation
    ) {
        variant = 0
        this.requestOptions = requestOptions
        this.timeoutMs = timeoutMs
        this.service = service
        this.session = session
        this.operation = operation
        velocity = Offset.Zero
        animatable = null
        density = null
        target = null
    }

    /**
     * The decay branch suspends until the fling animation ends and returns its result.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (variant) {
            0 -> {
                // The request options override the default timeout when present
                val timeout = requestOptions?.timeoutMs() ?: timeoutMs
                // withTimeout cancels the block and throws TimeoutCancellationException once that
                // many milliseconds pass, so a slow operation reaches the caller as an exception.
                withTimeout(
                    timeout,
                    androidx.lifecycle.p0_2(service, session, operation, requestOptions, null, 2)
                )
            }
            else -> animatable!!.animateDecay(
                velocity,
                splineBasedDecay(density!!),
                DecayFrameCallback(target!!, scope, animatable, 5)
            )
        }
    }
}
