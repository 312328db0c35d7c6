/*
 * Ends a pending mode switch whose command was rejected, naming its target.
 */
package app.camera.sony

data class CommandRejectedEvent(val target: UsbMode) : SessionEvent() {
    override fun toString(): String = "CommandRejected(target=$target)"
}
