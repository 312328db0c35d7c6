/*
 * Pairs a Bitmap with an extras map as a value type, so two instances are equal, and hash alike,
 * only when both the bitmap and the extras match.
 */
package app.bitmap

import android.graphics.Bitmap

class BitmapValue(
    val bitmap: Bitmap,
    val extras: Map<*, *>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is BitmapValue &&
            bitmap == other.bitmap &&
            extras == other.extras
    }

    override fun hashCode(): Int {
        var result = bitmap.hashCode()
        result = 31 * result + extras.hashCode()
        return result
    }

    override fun toString(): String {
        return "Value(bitmap=$bitmap, extras=$extras)"
    }
}
