// Stand-in for zoomimage's transform (com.github.panpf.zoomimage.util, which no registry serves; the decompiled
// code names it z3.ZoomTransform / z3.l_2): the scale, offset and rotation applied to an image, with the origins
// scale and rotation turn about. IDENTITY leaves the image as it is.
package com.github.panpf.zoomimage.util

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.ScaleFactor

data class ZoomTransform(
    val scale: ScaleFactor,
    val offset: Offset,
    val rotation: Float = 0f,
    val scaleOrigin: TransformOrigin = TransformOrigin(0f, 0f),
    val rotationOrigin: TransformOrigin = TransformOrigin(0f, 0f),
) {
    companion object {
        @JvmField
        val IDENTITY = ZoomTransform(ScaleFactor(1f, 1f), Offset.Zero)
    }
}
