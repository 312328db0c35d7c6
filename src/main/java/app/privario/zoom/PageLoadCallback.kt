package app.privario.zoom

import androidx.exifinterface.media.ExifInterface
import app.regiondecoder.AndroidRegionDecoder
import com.github.panpf.zoomimage.subsampling.ExifOrientation
import okio.buffer

/**
 * Lazy initializers and callbacks merged into one class; kind picks the body. Kind 20 reads the EXIF
 * orientation of a region decoder's image source.
 */
class PageLoadCallback(private val target: Any, private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        20 -> {
            val decoder = target as AndroidRegionDecoder
            val orientation = decoder.imageSource.open().buffer().inputStream().use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            }
            ExifOrientation(orientation)
        }
        else -> throw IllegalArgumentException("PageLoadCallback kind $kind")
    }
}
