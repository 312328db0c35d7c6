/*
 * Ready state holding a templates list, an offline flag and an optional message; the list is
 * compared by content, so two states with equal elements match.
 */
package app.privario.ui

import java.util.ArrayList

class ReadyState(
    @JvmField val templates: ArrayList<*>,
    @JvmField val isOffline: Boolean,
    @JvmField val message: String?,
) : MtpImportHost {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ReadyState) {
            return false
        }
        return templates == other.templates && isOffline == other.isOffline && message == other.message
    }

    /**
     * Fields are combined in declaration order with multiplier 31, and a null message contributes
     * 0.
     */
    override fun hashCode(): Int =
        (templates.hashCode() * 31 + isOffline.hashCode()) * 31 + (message?.hashCode() ?: 0)

    override fun toString(): String = "Ready(templates=$templates, isOffline=$isOffline, message=$message)"
}
