package app.camera.cache

/**
 * Key for a cached photo. toStorageKey throws IllegalArgumentException when photoId is not 36 hex
 * or dash characters.
 */
data class PhotoIdentity(
    val photoId: String,
    val connectionToken: String,
    val cameraSessionId: Long,
    val storageId: Int,
    val objectHandle: Long,
    val objectEpoch: Long = 0,
    val sourceKind: String = "nikon-card",
    val parentHandle: Long = 0,
    val directoryPath: String? = null,
    val cameraEvidence: String? = null,
    val cardEvidence: String? = null,
    val sizeBytes: Long,
    val captureTimeRaw: String?,
    val contentVersion: Long = 1,
    val lumixExposureId: String? = null,
) {
    // photoId must be a 36-character hex/dash id; the key carries a "v3_" prefix.
    fun toStorageKey(): String {
        require(photoId.matches(Regex("[a-fA-F0-9-]{36}"))) { "Invalid local photo identity" }
        return "v3_$photoId"
    }

    /**
     * Only token, storage, handle and epoch are compared; photoId, size, capture time and
     * contentVersion are ignored.
     */
    fun matchesDevice(other: PhotoIdentity): Boolean =
        connectionToken == other.connectionToken &&
            storageId == other.storageId &&
            objectHandle == other.objectHandle &&
            objectEpoch == other.objectEpoch

    companion object {
        /**
         * The file name a camera photo is cached under: the cache key of its name and time, as
         * the grid names it ("v4_<stem>_<time>"), plus ".jpg". The camera key does not enter it.
         */
        fun toStorageKey(key: CameraPhotoKey, originalName: String, modifiedTime: Long): String =
            CacheFileNames.cacheFileName(originalName, modifiedTime) + ".jpg"
    }
}
