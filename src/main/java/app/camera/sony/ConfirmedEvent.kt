/*
 * Ends a mode switch successfully, or answers an already-matching request, with that mode.
 */
package app.camera.sony

data class ConfirmedEvent(val mode: UsbMode) : SessionEvent() {
    override fun toString(): String = "Confirmed(mode=$mode)"
}
