package app.image2

import j1.g_2
import k1.z

class ImageKey(
    val data: Any?,
    val imageLoader: g_2,
) {
    /**
     * Equality and hash use data and imageLoader together, so they must change in step.
     */
    override fun equals(other: Any?): Boolean {
        return this === other ||
            other is ImageKey &&
            z.a.a(data, other.data) &&
            imageLoader == other.imageLoader
    }

    override fun hashCode(): Int {
        var result = z.a.b(data)
        result = 31 * result + imageLoader.hashCode()
        return result
    }
}
