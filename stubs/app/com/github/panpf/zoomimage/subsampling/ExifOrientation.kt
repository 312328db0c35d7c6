// Stand-in for zoomimage's EXIF orientation helper (com.github.panpf.zoomimage, which no registry serves; the
// decompiled code names it y3.c_2): the image's EXIF orientation, and the size the image shows at once turned
// by it (a quarter turn swaps width and height).
package com.github.panpf.zoomimage.subsampling

import androidx.compose.ui.unit.IntSize
import androidx.exifinterface.media.ExifInterface

class ExifOrientation(val exifOrientation: Int) {
    fun applyToSize(size: IntSize): IntSize = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_270,
        ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE -> IntSize(size.height, size.width)
        else -> size
    }
}
