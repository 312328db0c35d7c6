// Stand-in for zoomimage's zoomable core (com.github.panpf.zoomimage, which no registry serves; the decompiled
// code names it w): holds the user transform the zoom animations move and the logger they report to.
package com.github.panpf.zoomimage

import com.github.panpf.zoomimage.util.ZoomLogger
import com.github.panpf.zoomimage.util.ZoomTransform

class ZoomableCore(val logger: ZoomLogger) {
    var userTransform: ZoomTransform = ZoomTransform.IDENTITY
        private set

    fun updateUserTransform(transform: ZoomTransform) {
        userTransform = transform
    }
}
