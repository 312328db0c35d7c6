// Stand-in for zoomimage's IntSizeCompat (com.github.panpf.zoomimage.util, which no registry serves; the decompiled
// code passes it as a Long and calls its helpers as z1.l0_2.H / .Z): a width and height packed into one Long,
// width in the high 32 bits and height in the low 32 bits.
package com.github.panpf.zoomimage.util

@JvmInline
value class IntSizeCompat(val packedValue: Long) {
    val width: Int get() = (packedValue shr 32).toInt()
    val height: Int get() = (packedValue and 0xffffffffL).toInt()

    fun isEmpty(): Boolean = width <= 0 || height <= 0

    fun toShortString(): String = "${width}x$height"
}

fun IntSizeCompat(width: Int, height: Int): IntSizeCompat =
    IntSizeCompat((width.toLong() shl 32) or (height.toLong() and 0xffffffffL))
