/*
 * Holds one current photo's bytes together with its file name, object handle, identity, capture
 * date and source key as an immutable value. Equality and hashing are written by hand because a
 * data class compares ByteArray fields by reference, so two copies of the same image would
 * otherwise count as different.
 */
package app.camera.cache

data class CurrentPhoto(
    val photoData: ByteArray?,
    val filename: String,
    val objectHandle: Long,
    val identity: PhotoIdentity?,
    val captureDate: Long,
    val sourcePhotoKey: String?
) {
    // Compares photo bytes by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CurrentPhoto
        // A null photoData equals only another null; two non-null arrays must match byte for byte.
        if (photoData != null) {
            if (other.photoData == null) return false
            if (!photoData.contentEquals(other.photoData)) return false
        } else if (other.photoData != null) return false
        if (filename != other.filename) return false
        if (objectHandle != other.objectHandle) return false
        if (identity != other.identity) return false
        if (captureDate != other.captureDate) return false
        if (sourcePhotoKey != other.sourcePhotoKey) return false
        return true
    }

    override fun hashCode(): Int {
        // Hashes fields in the same set equals checks, so equal instances share a hash; null bytes
        // or fields add 0.
        var result = photoData?.contentHashCode() ?: 0
        result = 31 * result + filename.hashCode()
        result = 31 * result + objectHandle.hashCode()
        result = 31 * result + (identity?.hashCode() ?: 0)
        result = 31 * result + captureDate.hashCode()
        result = 31 * result + (sourcePhotoKey?.hashCode() ?: 0)
        return result
    }
}
