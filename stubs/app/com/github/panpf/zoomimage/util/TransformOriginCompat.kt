// Stand-in for zoomimage's TransformOriginCompat (com.github.panpf.zoomimage.util, which no registry serves): the
// point, as fractions of width and height, that a scale or rotation turns about; packed like ScaleFactorCompat.
package com.github.panpf.zoomimage.util

@JvmInline
value class TransformOriginCompat(val packedValue: Long) {
    val pivotFractionX: Float get() = Float.fromBits((packedValue shr 32).toInt())
    val pivotFractionY: Float get() = Float.fromBits((packedValue and 0xffffffffL).toInt())
}

fun TransformOriginCompat(pivotFractionX: Float, pivotFractionY: Float): TransformOriginCompat =
    TransformOriginCompat((pivotFractionX.toBits().toLong() shl 32) or (pivotFractionY.toBits().toLong() and 0xffffffffL))
