/*
 * Decides whether a grid photo is flagged not to print by reading cached metadata, and separately
 * fetches its thumbnail bytes. run prefers the photo's storage key and otherwise scans the
 * metadata files named by keys, in order.
 */
package app.ui.transfer

import app.camera.cache.GridPhotoItem
import app.transfer3.PhotoCacheManager
import org.json.JSONObject
import java.io.File

internal class PrintCheckCoroutine(
    private val source: GridPhotoItem?,
    private val cache: PhotoCacheManager,
    private val keys: List<String>
) {
    suspend fun runThumbnail(): ByteArray? {
        return findThumbnailBytes(cache, keys, source)
    }

    suspend fun run(): Boolean {
        // Throws IllegalArgumentException when source is null, so run needs a photo.
        val photo = requireNotNull(source).toTransferPhoto()
        val key = photo.storageKey
        if (key != null) {
            // A cache miss counts as printable: a null photo or a doNotPrint that is not true both
            // give false.
            return cache.loadPhoto(key.cacheKey())?.doNotPrint == true
        }
        // Look through the cached metadata files; the first readable match decides.
        for ((index, identityKey) in keys.withIndex()) {
            // Missing files, mismatches and unreadable JSON all give null, so the loop moves on to
            // the next key.
            val noPrint = runCatching {
                val metaFile = File(cache.cacheDir, "$identityKey.meta.json")
                if (!metaFile.isFile) return@runCatching null
                val metaJson = JSONObject(metaFile.readText())
                if (!PhotoCacheManager.matchesIdentity(metaJson, photo))
                    return@runCatching null
                // Fallback keys must also match the photo's content.
                if (index > 0 && !PhotoCacheManager.matchesContent(metaJson, photo))
                    return@runCatching null
                metaJson.optBoolean("doNotPrint", false)
            }.getOrNull()
            if (noPrint != null) {
                return noPrint
            }
        }
        // An empty keys list, or no usable match, gives false.
        return false
    }
}
