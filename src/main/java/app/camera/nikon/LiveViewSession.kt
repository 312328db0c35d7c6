/*
 * Holds live-view state shared by the start and stop commands. Capture readiness is checked by
 * reading one unsigned status byte and comparing it with threshold.
 */
package app.camera.nikon

import app.channel.CommandChannel
import app.format.awaitFrameResult
import camera.ptp.DataDirection

class LiveViewSession {

    @Volatile
    var state: SessionState? = null

    @Volatile
    var liveViewOpen = false

    var threshold: Int = 0

    suspend fun checkCaptureReady(channel: CommandChannel, checkState: Boolean): Boolean {
        if (!checkState || state != SessionState.STARTED) {
            return true
        }
        val response =
            awaitFrameResult(channel, 4117, intArrayOf(53684), DataDirection.IN)
        // A failed read, or a skipped check, lets capture proceed.
        if (!response.isOk) {
            return true
        }
        val status = response.data?.firstOrNull()?.let { it.toInt() and 0xFF } ?: 0
        return status > threshold
    }
}
