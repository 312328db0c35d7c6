package app.camera3

/**
 * What [PcConnectionMonitor] knows of the receiving PC: online or not, and the last round-trip time.
 * isConfirmedOffline is set only once the monitor has judged the PC offline (not while unknown).
 */
data class PcConnectionState(val isConnected: Boolean = false, val latencyMs: Long? = null, val isConfirmedOffline: Boolean = false)
