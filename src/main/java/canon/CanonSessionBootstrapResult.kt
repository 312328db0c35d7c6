/*
 * Holds the storage IDs, device info bytes and optional initial event bytes gathered at session
 * start, comparing arrays by content rather than identity.
 */
package canon

internal class CanonSessionBootstrapResult(
    val storageIds: List<*>,
    val deviceInfoData: ByteArray,
    val initialEventData: ByteArray?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CanonSessionBootstrapResult) return false
        if (!deviceInfoData.contentEquals(other.deviceInfoData)) return false
        if (storageIds != other.storageIds) return false
        // Two null initialEventData arrays count as equal.
        if (!initialEventData.contentEquals(other.initialEventData)) return false
        return true
    }

    /**
     * Builds on content hashes so results equal under equals also hash alike; null event data adds
     * 0.
     */
    override fun hashCode(): Int {
        var result = deviceInfoData.contentHashCode()
        result = 31 * result + storageIds.hashCode()
        result = 31 * result + (initialEventData?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "CanonSessionBootstrapResult(deviceInfoData=${deviceInfoData.contentToString()}, storageIds=$storageIds, " +
            "initialEventData=${initialEventData.contentToString()})"
}
