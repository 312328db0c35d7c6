/*
 * Decodes an item's loaded image bytes at a reduced size, and does so only while the loader's
 * session state is a Frame.
 */
package app.camera4

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.loader.ItemLoader

class SampledDecoder(private val source: ItemLoader) {
    suspend fun decodeSampled(): Bitmap? {
        if (source.getSession.value !is Frame) return null
        val buffer = source.cameraSession.loadMetadata(source.getRequest) ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(buffer, 0, buffer.size, bounds)
        val options = BitmapFactory.Options().apply {
            val maxDimension = maxOf(bounds.outWidth, bounds.outHeight)
            var sample = 1
            // Uses the same doubling rule as ProxyToBitmap: sampling stops once the longest side
            // would drop below 3000 pixels.
            while (maxDimension / (sample * 2) >= 3000) sample *= 2
            inSampleSize = sample
        }
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.size, options)
    }

    suspend fun runLoader() {
        // Delegates directly to the loader.
        source.load()
    }
}
