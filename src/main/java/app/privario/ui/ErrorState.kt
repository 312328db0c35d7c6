/*
 * Error state holding one required message; two instances are equal exactly when their messages
 * are equal, and the hash is the message's own hash.
 */
package app.privario.ui

class ErrorState(
    @JvmField val message: String,
) : MtpImportHost {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ErrorState) {
            return false
        }
        return message == other.message
    }

    override fun hashCode(): Int = message.hashCode()

    override fun toString(): String = "Error(message=$message)"
}
