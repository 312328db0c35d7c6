// Stand-in for zoomimage's ScaleFactorCompat (com.github.panpf.zoomimage.util, which no registry serves; the
// decompiled code builds it as z3.j.a): a horizontal and a vertical scale packed into one Long, x in the high 32
// bits and y in the low 32 bits, as float bits.
package com.github.panpf.zoomimage.util

@JvmInline
value class ScaleFactorCompat(val packedValue: Long) {
    val scaleX: Float get() = Float.fromBits((packedValue shr 32).toInt())
    val scaleY: Float get() = Float.fromBits((packedValue and 0xffffffffL).toInt())

    fun toShortString(): String = "${scaleX.format(2)}x${scaleY.format(2)}"
}

fun ScaleFactorCompat(scaleX: Float, scaleY: Float): ScaleFactorCompat =
    ScaleFactorCompat((scaleX.toBits().toLong() shl 32) or (scaleY.toBits().toLong() and 0xffffffffL))
