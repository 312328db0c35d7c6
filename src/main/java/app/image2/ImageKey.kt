/*
 * Keys an image request by its data and loader, comparing data through Coil's
 * DefaultModelEqualityDelegate rather than plain equals.
 */
package app.image2

import coil.ImageLoader
import coil.compose.DefaultModelEqualityDelegate

class ImageKey(
    val data: Any?,
    val imageLoader: ImageLoader,
) {
    override fun equals(other: Any?): Boolean {
        return this === other ||
            other is ImageKey &&
            DefaultModelEqualityDelegate.equals(data, other.data) &&
            imageLoader == other.imageLoader
    }

    override fun hashCode(): Int {
        // Hashes with the same delegate that equals uses, so equal keys always produce equal
        // hashes.
        var result = DefaultModelEqualityDelegate.hashCode(data)
        result = 31 * result + imageLoader.hashCode()
        return result
    }
}
