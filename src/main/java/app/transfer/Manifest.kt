/*
 * Holds one entry's state as stored in manifest.json, with file paths relative to the entry
 * directory.
 */
package app.transfer

import app.camera.cache.PhotoMetadata

data class Manifest(
    val metadata: PhotoMetadata,
    val revision: String,
    val original: String? = null,
    val originalSize: Long = 0L,
    val sha256: String? = null,
    val thumbnail: String? = null,
    val duplicateKeys: Set<String>? = null
)
