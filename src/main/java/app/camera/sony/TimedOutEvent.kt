/*
 * Ends a pending switch that timed out, reporting the last confirmed mode.
 */
package app.camera.sony

data class TimedOutEvent(val target: UsbMode, val lastConfirmed: UsbMode) : SessionEvent() {
    override fun toString(): String = "TimedOut(target=$target, lastConfirmed=$lastConfirmed)"
}
