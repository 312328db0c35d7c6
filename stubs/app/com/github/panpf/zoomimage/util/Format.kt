// Stand-in for zoomimage's number helper com.github.panpf.zoomimage.util.format (the zoomimage library, which no
// registry serves): rounds a float to newScale decimals (half up) for log strings.
package com.github.panpf.zoomimage.util

import java.math.BigDecimal
import java.math.RoundingMode

fun Float.format(newScale: Int): Float =
    if (isNaN() || isInfinite()) this else BigDecimal(toDouble()).setScale(newScale, RoundingMode.HALF_UP).toFloat()
