/*
 * Exposes SystemClock.elapsedRealtime, in milliseconds since boot, as a clock function.
 */
package app.camera.session

import android.os.SystemClock

object ElapsedRealtimeClock {
    val CLOCK: () -> Long = { SystemClock.elapsedRealtime() }
}
