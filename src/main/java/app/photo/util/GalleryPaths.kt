package app.photo.util

import java.security.MessageDigest

/** A queue file name split into the photo's own name and its copy count ("IMG_1.jpg_____02"). */
data class PhoneUploadName(val originalName: String, val requestedCopies: Int)

object GalleryPaths {
    private const val COPIES_SEPARATOR = "_____"

    /** Names without a numeric "_____NN" suffix count as one copy. */
    fun parse(path: String): PhoneUploadName {
        val name = path.substringAfterLast('/')
        val index = name.lastIndexOf(COPIES_SEPARATOR)
        val copies = if (index >= 0) name.substring(index + COPIES_SEPARATOR.length).toIntOrNull() else null
        return if (copies == null) PhoneUploadName(name, 1) else PhoneUploadName(name.substring(0, index), copies)
    }

    /** The same bytes under the same name and copy count always give the same key, so a retried upload is recognised. */
    fun buildObjectKey(prefix: String, fileName: String, sequence: Int?, bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return "$prefix/$digest/$fileName" + (sequence?.let { "_$it" } ?: "")
    }
}
