package app.camera3

/** Whether the phone's cloud binding lets uploads through, or a new binding is needed first. */
sealed class ConnectionState {
    object AVAILABLE : ConnectionState()
    object Needed : ConnectionState()
}
