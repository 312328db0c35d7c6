package app.camera3

import java.net.URLConnection

/** Guesses the MIME type of photos from their file names. */
class MimeTypes {
    /** One entry per item, in order; null where the name gives no type. */
    fun resolve(items: List<*>): List<String?> = items.map { item ->
        URLConnection.guessContentTypeFromName(item.toString().substringAfterLast('/'))
    }
}
