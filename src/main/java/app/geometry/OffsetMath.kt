package app.geometry

import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/** Offset to and from the 2D vector the zoom transform works in. */
object OffsetMath {
    fun toVector(offset: Offset): AnimationVector2D = AnimationVector2D(offset.x, offset.y)

    fun toOffset(vector: AnimationVector2D): Offset = Offset(vector.v1, vector.v2)
}
