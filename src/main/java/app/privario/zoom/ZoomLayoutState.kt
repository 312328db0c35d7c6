/*
 * Holds source and destination sizes plus scaling, alignment and clip settings, and creates one
 * ZoomLayoutLazy per index 0 to 9 bound to this instance, each passed to z1.l0_2.L.
 */
package app.privario.zoom

import a4.Alignment
import a4.ContentScale
import z3.OffsetSample

class ZoomLayoutState(
    @JvmField val srcSize: Long,
    @JvmField val dstSize: Long,
    @JvmField val contentScale: ContentScale,
    @JvmField val alignment: Alignment,
    @JvmField val clip: Boolean,
) {
    @JvmField val baseScale = z1.l0_2.L(ZoomLayoutLazy(this, 0))
    @JvmField val fitScale = z1.l0_2.L(ZoomLayoutLazy(this, 1))
    @JvmField val minScale = z1.l0_2.L(ZoomLayoutLazy(this, 2))
    @JvmField val maxScale = z1.l0_2.L(ZoomLayoutLazy(this, 3))
    @JvmField val sourceSize = z1.l0_2.L(ZoomLayoutLazy(this, 4))
    @JvmField val displayRect = z1.l0_2.L(ZoomLayoutLazy(this, 5))
    @JvmField val transform = z1.l0_2.L(ZoomLayoutLazy(this, 6))
    @JvmField val clipBounds = z1.l0_2.L(ZoomLayoutLazy(this, 7))

    init {
        // Initializers run in declaration order, so index 8 is created after the eight fields
        // above and before visibleRect; its result is discarded.
        z1.l0_2.L(ZoomLayoutLazy(this, 8))
    }

    @JvmField val visibleRect = z1.l0_2.L(ZoomLayoutLazy(this, 9))

    /**
     * Casts the sourceSize value to OffsetSample, throwing ClassCastException if it holds any
     * other type.
     */
    fun getSourceSize(): Long = (sourceSize.value as OffsetSample).size
}
