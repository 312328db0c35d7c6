/*
 * Adapts upstream values before passing them downstream, by mode. Mode 0 drops nulls. Mode 1 maps
 * a Size to ScaleOptions, and modes 2 and 3 map layout Constraints to ScaleOptions. Other modes
 * wrap an IntSize's converted packed value in PackedSize. In the ScaleOptions modes, a value that
 * yields no options is skipped rather than emitted.
 */
package app.flow

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import convert.SizeConversions
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.FlowCollector
import sizing.PackedSize
import ui.dimension.Px
import ui.dimension.ScaleOptions
import ui.dimension.Undefined

internal class SizeConstraintCollector(
    val downstream: FlowCollector<Any?>,
    val mode: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                if (value != null) {
                    downstream.emit(value)
                }
            }

            1 -> {
                val size = value as Size

                // Size.Unspecified maps to ScaleOptions.UNSPECIFIED rather than being dropped.
                val finalOut: ScaleOptions? = if (size == Size.Unspecified) {
                    ScaleOptions.UNSPECIFIED
                } else {
                    // 必须满足边界条件：宽高都在 0.5x0.5 以上
                    if (!(size.width >= 0.5f) || !(size.height >= 0.5f)) {
                        // The negated comparisons also reject NaN, since NaN >= 0.5f is false;
                        // e.g. a 0.4 x 100 size gives null and nothing is emitted.
                        null
                    } else {
                        // An infinite width becomes Undefined; a finite width rounds to the
                        // nearest pixel, so 10.5 gives Px(11) and 10.4 gives Px(10).
                        val widthDim = if (size.width.isInfinite() || size.width.isNaN()) {
                            Undefined.undefined
                        } else {
                            Px(size.width.roundToInt())
                        }

                        val heightDim = if (size.height.isInfinite() || size.height.isNaN()) {
                            Undefined.undefined
                        } else {
                            Px(size.height.roundToInt())
                        }

                        ScaleOptions(widthDim, heightDim)
                    }
                }

                if (finalOut != null) {
                    downstream.emit(finalOut)
                }
            }

            2, 3 -> {
                val constraints = value as Constraints

                // isZero is true when the max width or the max height is 0, and such constraints
                // emit nothing.
                val finalOut: ScaleOptions? = if (constraints.isZero) {
                    null
                } else {
                    // Only the max bound on each axis is used, e.g. width 0..200 with unbounded
                    // height gives Px(200) by Undefined.
                    val widthDim = if (constraints.hasBoundedWidth) {
                        Px(constraints.maxWidth)
                    } else {
                        Undefined.undefined
                    }

                    val heightDim = if (constraints.hasBoundedHeight) {
                        Px(constraints.maxHeight)
                    } else {
                        Undefined.undefined
                    }

                    ScaleOptions(widthDim, heightDim)
                }


                if (finalOut != null) {
                    downstream.emit(finalOut)
                }
            }

            4 -> {
                // Mode 4 and the remaining modes apply the same conversion of packedValue to
                // PackedSize.
                val size = PackedSize(SizeConversions.toPacked((value as IntSize).packedValue))
                downstream.emit(size)
            }

            else -> {
                val intSize = SizeConversions.toPacked((value as IntSize).packedValue)
                val size = PackedSize(intSize)
                downstream.emit(size)
            }
        }
    }
}
