/*
 * Immutable result of a fallback policy check, holding whether fallback is allowed and the metric
 * reason key. Equality and hashing use both fields, so decisions with the same outcome and reason
 * compare equal.
 */
package app.mtp.fallback

public class FallbackDecision(
    public val metricReason: String,
    public val allowed: Boolean,
) {
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FallbackDecision) return false
        return allowed == other.allowed && metricReason == other.metricReason
    }
    public override fun hashCode(): Int {
        var result = allowed.hashCode()
        result = 31 * result + metricReason.hashCode()
        return result
    }
    public override fun toString(): String =
        "SonyLegacyMtpFallbackDecision(allowed=$allowed, metricReason=$metricReason)"
}
