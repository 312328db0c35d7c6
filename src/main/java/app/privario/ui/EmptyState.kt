/*
 * Immutable empty-result state whose equals, hashCode and toString are all built from its optional
 * message and its offline flag.
 */
package app.privario.ui

class EmptyState(
    @JvmField val message: String?,
    @JvmField val isOffline: Boolean,
) : MtpImportHost {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EmptyState) {
            return false
        }
        return isOffline == other.isOffline && message == other.message
    }

    /**
     * A null message adds 0, so an offline state with no message hashes to 1231 * 31 = 38161.
     */
    override fun hashCode(): Int = isOffline.hashCode() * 31 + (message?.hashCode() ?: 0)

    override fun toString(): String = "Empty(isOffline=$isOffline, message=$message)"
}
