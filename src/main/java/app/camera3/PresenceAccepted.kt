/*
 * Carries a heartbeat response as the accepted outcome of a presence probe.
 */
package app.camera3

import app.camera3.PhonePresenceHeartbeat.ProbeResult
import com.example.paimalink.models.PhonePresenceHeartbeatResponse

internal data class PresenceAccepted(val response: PhonePresenceHeartbeatResponse) : ProbeResult {
    /**
     * Prints "Accepted(...)" rather than the data class's default name.
     */
    override fun toString(): String = "Accepted(response=$response)"
}
