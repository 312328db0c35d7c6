/*
 * Value pairing a device name with a connection generation, returned by the runner's PTP acquire
 * step. Equality and hashing use both fields, so tokens for the same device but different
 * generations never compare equal.
 */
package app.mtp.fallback

public class PtpOwnershipToken(
    public val deviceName: String,
    public val connectionGeneration: Long,
) {
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PtpOwnershipToken) return false
        if (connectionGeneration != other.connectionGeneration) return false
        if (deviceName != other.deviceName) return false
        return true
    }
    public override fun hashCode(): Int {
        var result = connectionGeneration.hashCode()
        result = 31 * result + deviceName.hashCode()
        return result
    }
    public override fun toString(): String =
        "SonyPtpOwnershipToken(connectionGeneration=$connectionGeneration, " +
            "deviceName=$deviceName)"
}
