/*
 * Turns a captured JPEG ImageProxy into a downsampled, rotated and horizontally mirrored Bitmap,
 * closing the proxy when done.
 */
package app.camera4

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

class ProxyToBitmap(private val proxy: ImageProxy) {

    fun toBitmap(): Bitmap? {
        return proxy.use { image ->
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)

            val boundsOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // Reads only the dimensions. If the header cannot be parsed, they stay negative and
            // the loop below keeps a sample size of 1.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)

            val decodeOptions = BitmapFactory.Options().apply {
                val maxDimension = maxOf(boundsOptions.outWidth, boundsOptions.outHeight)
                var sampleSize = 1
                // Doubles the sample size while halving the longest side would still leave at
                // least 3000 pixels. For example, 8000 gives 2 (4000 px), while 5999 stays at 1.
                while (maxDimension / (sampleSize * 2) >= 3000) {
                    sampleSize *= 2
                }
                inSampleSize = sampleSize
            }
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions) ?: return@use null

            val rotation = image.imageInfo.rotationDegrees.mod(360).let { (it + 360) % 360 }
            val matrix = Matrix().apply {
                if (rotation != 0) {
                    postRotate(rotation.toFloat())
                }
                postScale(-1f, 1f)
            }
            // createBitmap may return its input unchanged, so the source is recycled only when a
            // new bitmap was made.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                .also { rotated ->
                    if (rotated !== decoded) {
                        decoded.recycle()
                    }
                }
        }
    }
}
