package app.camera.cache

/**
 * A photo told apart by its camera file name (case-insensitive), as the grid and the phone cache
 * both know it. [cacheKey] is the cache entry the identity was read from; it is not part of
 * equality, so a cached photo and the grid's item with the same name compare equal.
 */
data class FilenameIdentity(val filename: String) {
    var cacheKey: String? = null
        private set

    constructor(item: GridPhotoItem) : this(item.filename.uppercase())

    constructor(key: String, metadata: PhotoMetadata) : this((metadata.mtpSourceFilename ?: metadata.filename).uppercase()) {
        cacheKey = key
    }
}
