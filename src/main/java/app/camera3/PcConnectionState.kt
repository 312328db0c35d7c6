package app.camera3

/** What [PcConnectionMonitor] knows of the receiving PC: online or not, and the last round-trip time. */
data class PcConnectionState(val isConnected: Boolean = false, val latencyMs: Long? = null)
