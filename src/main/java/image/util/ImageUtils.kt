/*
 * Groups unrelated image helpers: closing a resource quietly, resolving a size to pixels,
 * detecting Android asset URIs and looking up a MIME type from a URL's file extension. The methods
 * share no state, only the constants declared here.
 */
package image.util

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.fragment.app.x
import app.collection.CollectionUtils
import app.dispatch.TextUtils2
import app.event.Event
import app.format.HttpUtils
import java.io.Closeable
import ui.dimension.ButtonDefaultsHolder
import ui.dimension.Px

/**
 * Internally used image utility helpers.
 */
object ImageUtils {
    val PREFERRED_CONFIGS = arrayOf(
        Bitmap.Config.ARGB_8888, Bitmap.Config.RGBA_F16
    )

    val HARDWARE_CONFIG = Bitmap.Config.HARDWARE

    val stringSet = Event(
        ArrayList<String>(20).toTypedArray()
    )

    /** Silently close a [Closeable]. */
    fun closeQuietly(closeable: Closeable) {
        try {
            closeable.close()
        } catch (rethrown: RuntimeException) {
            throw rethrown
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns the pixel value of [param], or [Int.MAX_VALUE] / [Int.MIN_VALUE] depending on [mode].
     */
    fun resolveSize(param: HttpUtils, mode: ButtonDefaultsHolder): Int {
        // A Px size returns its pixel count directly, whatever the mode.
        if (param is Px) {
            return param.pixels
        }
        // For any other size, ORIGINAL resolves to Int.MAX_VALUE and AUTO to Int.MIN_VALUE.
        when (mode) {
            ButtonDefaultsHolder.ORIGINAL -> return Int.MAX_VALUE

            ButtonDefaultsHolder.AUTO -> return Int.MIN_VALUE
        }
        // Reached only for a non-Px size whose mode is neither ORIGINAL nor AUTO.
        throw x(0)
    }

    fun isAndroidAsset(uri: Uri): Boolean {
        return uri.getScheme() == "file"
                && CollectionUtils.firstOrNull(uri.getPathSegments()) as String? == "android_asset"
    }

    fun getMimeType(map: MimeTypeMap, url: String?): String? {
        if (url != null && !TextUtils2.isBlank(url)) {
            val afterFragment = TextUtils2.substringBefore(url, '#', url)
            val afterQuery = TextUtils2.substringBefore(afterFragment, '?', afterFragment)
            val param = TextUtils2.substringAfterLast(afterQuery, '/', afterQuery)
            val extension = TextUtils2.substringAfterLast(param, '.', "")
            return map.getMimeTypeFromExtension(extension)
        } else {
            return null
        }
    }
}
