/*
 * Builds versioned cache file names from a photo filename and size, replacing every character
 * outside letters, digits, dot, underscore and hyphen with an underscore.
 */
package app.camera.cache

import java.security.MessageDigest

object CacheFileNames {
    fun cacheFileName(filename: String, size: Long): String {
        val base = PhotoKeyUtils.stripKnownExtension(filename)
        val sanitized = UNSAFE_FILENAME_CHARS.replace(base, "_").take(80)
        // A hash suffix is added only when replacement or the 80-character cut changed the name;
        // it is the first 6 digest bytes as 12 hex characters.
        val hash = if (sanitized == base) "" else "_" + MessageDigest.getInstance("SHA-256")
            .digest(base.toByteArray())
            .take(6)
            .joinToString(separator = "", transform = { "%02x".format(it) })
        // A non-positive size yields the name without the size part.
        if (size <= 0) return "v4_${sanitized}${hash}"
        // Size is given in whole thousands, truncated, so 1999 gives _1.
        return "v4_${sanitized}${hash}_${size / 1000L}"
    }

    val UNSAFE_FILENAME_CHARS = Regex("[^A-Za-z0-9._-]")
}
