package app.ptp

typealias SessionEndReason = app.camera.DisconnectReason
