/*
 * Describes one photo tile in a grid: handle, name, rating, print flag, timing, session ids,
 * optional bytes and cache or source details. Most fields have defaults, so callers can build an
 * item from only objectHandle and filename. matchesSession lets callers filter items by camera
 * session without knowing which of several session ids an item carries. As in CurrentPhoto, equals
 * and hashCode compare photoData by content so copies of the same image compare equal.
 */
package app.camera.cache

data class GridPhotoItem(
    val objectHandle: Long,
    val filename: String,
    val rating: Int = 0,
    val doNotPrint: Boolean = false,
    val captureDate: Long = 0L,
    val downloadTime: Long = System.currentTimeMillis(),
    val storageId: Int = 0,
    val cameraSessionId: Long = 0L,
    val sourceGeneration: Long = 0L,
    val photoData: ByteArray? = null,
    val sizeBytes: Long = 0L,
    val identity: PhotoIdentity? = null,
    val restoredCacheKey: String? = null,
    val canonOriginalSource: CanonOriginalSource? = null,
    val liveCanonSessionId: Long = 0,
    val livePtpSessionId: Long = 0
) {
    // A session id of 0 matches everything; otherwise the most specific known session id is compared
    fun matchesSession(sessionId: Long): Boolean {
        if (sessionId == 0L) return true
        // Only a null from canonOriginalSource or identity falls through, while the two live ids
        // are skipped when 0. For example, with no source or identity, liveCanonSessionId 0,
        // livePtpSessionId 7 and cameraSessionId 3, the effective id is 7, so matchesSession(7) is
        // true and matchesSession(3) is false.
        val effectiveSessionId = canonOriginalSource?.address?.cameraSessionId
            ?: identity?.cameraSessionId
            ?: liveCanonSessionId.takeIf { it != 0L }
            ?: livePtpSessionId.takeIf { it != 0L }
            ?: cameraSessionId
        return effectiveSessionId == sessionId
    }

    // Compares photo bytes by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as GridPhotoItem
        if (restoredCacheKey != other.restoredCacheKey) return false
        if (canonOriginalSource != other.canonOriginalSource) return false
        if (liveCanonSessionId != other.liveCanonSessionId) return false
        if (livePtpSessionId != other.livePtpSessionId) return false
        if (objectHandle != other.objectHandle) return false
        if (filename != other.filename) return false
        if (rating != other.rating) return false
        if (doNotPrint != other.doNotPrint) return false
        if (captureDate != other.captureDate) return false
        // downloadTime defaults to the construction time, so two items built at different moments
        // without an explicit value compare unequal.
        if (downloadTime != other.downloadTime) return false
        if (storageId != other.storageId) return false
        if (cameraSessionId != other.cameraSessionId) return false
        if (sourceGeneration != other.sourceGeneration) return false
        if (sizeBytes != other.sizeBytes) return false
        if (identity != other.identity) return false
        // A null photoData equals only another null; two non-null arrays must match element by
        // element.
        if (photoData != null) {
            if (other.photoData == null) return false
            if (!photoData.contentEquals(other.photoData)) return false
        } else if (other.photoData != null) return false
        return true
    }

    override fun hashCode(): Int {
        // Covers every field equals compares, in a different order, which still gives equal items
        // equal hashes; null fields add 0.
        var result = objectHandle.hashCode()
        result = 31 * result + (restoredCacheKey?.hashCode() ?: 0)
        result = 31 * result + (canonOriginalSource?.hashCode() ?: 0)
        result = 31 * result + liveCanonSessionId.hashCode()
        result = 31 * result + livePtpSessionId.hashCode()
        result = 31 * result + filename.hashCode()
        result = 31 * result + rating
        result = 31 * result + doNotPrint.hashCode()
        result = 31 * result + captureDate.hashCode()
        result = 31 * result + downloadTime.hashCode()
        result = 31 * result + storageId
        result = 31 * result + cameraSessionId.hashCode()
        result = 31 * result + sourceGeneration.hashCode()
        result = 31 * result + sizeBytes.hashCode()
        result = 31 * result + (identity?.hashCode() ?: 0)
        result = 31 * result + (photoData?.contentHashCode() ?: 0)
        return result
    }
}
