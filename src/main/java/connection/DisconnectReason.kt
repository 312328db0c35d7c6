package connection

typealias DisconnectReason = app.camera.DisconnectReason
