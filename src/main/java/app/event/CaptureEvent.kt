package app.event

typealias CaptureEvent = app.camera.event.CaptureEvent
