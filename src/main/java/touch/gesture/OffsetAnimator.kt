/*
 * Runs and stops decaying offset animations for a touch gesture. animateOffset builds a new
 * Animatable, stores it in offsetAnimatable and lets it decay from a given velocity, passing each
 * frame's value to a drag predicate. The stop methods let another coroutine halt whichever
 * animation is running and report whether anything was stopped.
 */
package touch.gesture

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.splineBasedDecay
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import app.privario.zoom.DragPredicate
import geometry.toOffset
import kotlinx.coroutines.coroutineScope
import motion.xComponent
import motion.yComponent

class OffsetAnimator {

    var offsetAnimatable: Animatable<Offset, AnimationVector2D>? = null
    var flingAnimatable: Animatable<Offset, AnimationVector2D>? = null

    /**
     * Stops fling animation.
     *
     * @return true if animation was running and stopped.
     */
    suspend fun stopFling(): Boolean {
        // A null animatable counts as not running, so the method returns false without stopping
        // anything.
        val running = flingAnimatable?.isRunning ?: false
        if (running) {
            flingAnimatable?.stop()
            return true
        }
        return false
    }

    /**
     * Stops offset animation.
     *
     * @return true if animation was running and stopped.
     */
    suspend fun stopOffsetAnimation(): Boolean {
        val running = offsetAnimatable?.isRunning ?: false
        if (running) {
            offsetAnimatable?.stop()
            return true
        }
        return false
    }

    suspend fun animateOffset(initialOffset: Long, velocity: Long, topConstraint: Map<*, *>, dragPredicate: DragPredicate) {

        val initialValue = initialOffset.toOffset()
        val animatable = Animatable(initialValue, Offset.VectorConverter).also {
            // Stored before the animation starts so that stopOffsetAnimation can cancel this run
            // from another coroutine; each call replaces the previous reference.
            offsetAnimatable = it
        }

        val initialVelocity = AnimationVector(velocity.xComponent(), velocity.yComponent())
        val velocityVector = Offset.VectorConverter.convertFromVector(initialVelocity)

        // The map must hold a Density under the key "density", or this cast throws.
        val density = topConstraint["density"] as Density

        // Runs the decay in its own scope and returns once it has finished.
        coroutineScope {
            animatable.animateDecay(velocityVector, splineBasedDecay(density)) {
                // Called on each animation frame with the current offset; its result is not used
                // here.
                dragPredicate(value)
            }
        }
    }
}
