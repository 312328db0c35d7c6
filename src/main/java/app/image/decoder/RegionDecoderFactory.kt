package app.image.decoder

import android.graphics.Bitmap
import android.graphics.Rect

/** Decodes one region of an image for a request. */
fun interface RegionDecoderFactory {
    fun decode(region: Rect, requestId: Long): Bitmap?
}
