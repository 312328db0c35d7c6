/*
 * Input to the fallback policy: the trigger reason, connection mode, product id, consecutive
 * failure count and whether library fallback was verified. The failure count defaults to 0 and
 * verification defaults to false.
 */
package app.mtp.fallback

import app.camera.sony.ConnectMode

public class FallbackRequest(
    public val reason: FallbackReason,
    public val connectMode: ConnectMode,
    public val productId: Int,
    public val consecutiveFailures: Int = 0,
    public val libraryFallbackVerified: Boolean = false,
) {
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FallbackRequest) return false
        return reason == other.reason && connectMode == other.connectMode &&
            productId == other.productId && consecutiveFailures == other.consecutiveFailures &&
            libraryFallbackVerified == other.libraryFallbackVerified
    }
    /**
     * Fields are combined with the 31 multiplier in declaration order, plus a constant false term
     * that has no matching property. Because that term is the same for every instance, equal
     * requests still get equal hashes.
     */
    public override fun hashCode(): Int {
        var result = reason.hashCode()
        result = 31 * result + connectMode.hashCode()
        result = 31 * result + productId
        result = 31 * result + consecutiveFailures
        // diagnosticOverrideEnabled is always false
        result = 31 * result + false.hashCode()
        result = 31 * result + libraryFallbackVerified.hashCode()
        return result
    }
    /**
     * Always prints diagnosticOverrideEnabled=false, since no property backs that value.
     */
    public override fun toString(): String =
        "SonyLegacyMtpFallbackRequest(reason=$reason, connectMode=$connectMode, " +
            "productId=$productId, consecutiveFailures=$consecutiveFailures, " +
            "diagnosticOverrideEnabled=false, libraryFallbackVerified=$libraryFallbackVerified)"
}
