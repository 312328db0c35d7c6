/*
 * Builds Coil memory-cache keys, with kind choosing the model type: URIs are keyed by their string
 * form, and photo refs by their thumbnail fields.
 */
package app.cachekey

import android.content.ContentResolver
import android.net.Uri
import app.imageloader.PhotoRef
import app.imageloader.TaskConfig
import coil.key.Keyer
import coil.request.Options

/**
 * Any kind other than 0 takes the PhotoRef path, and a model of the wrong type fails its cast with
 * ClassCastException.
 */
class CacheKeyGenerator(val kind: Int) : Keyer<Any> {
    override fun key(
        model: Any,
        m: Options,
    ): String? = when (kind) {
        // A night-mode resource URI yields a key such as "<uri>-32", because the masked uiMode is
        // 32 then; other schemes use the bare string.
        0 -> {
            val uri = model as Uri
            // Resource URIs get the night-mode bits appended so that day and night variants are cached separately
            val base =
                if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
                    "${uri}-${m.context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK}"
                } else {
                    uri.toString()
                }
            base
        }
        else -> {
            val pRef = model as PhotoRef
            when (pRef.tier) {
                // Full-tier refs get a null key, so this keyer supplies none for them.
                TaskConfig.Full -> null
                TaskConfig.Thumbnail -> {
                    val ck = pRef.cacheKey()
                    val cv = pRef.identity?.contentVersion ?: 0L
                    val dt = pRef.downloadTime
                    val rv = pRef.retryVersion
                    // For example, cacheKey "a" with no identity, downloadTime 5 and retryVersion
                    // 2 gives "photoref:a:0:5:thumb:2", since a missing identity counts as version
                    // 0.
                    buildString {
                        append("photoref:")
                        append(ck)
                        append(":")
                        append(cv)
                        append(":")
                        append(dt)
                        append(":thumb:")
                        append(rv)
                    }
                }
            }
        }
    }
}
