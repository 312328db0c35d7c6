package app.event

import app.camera.cache.GridPhotoItem

/** A photo read from the Sony buffer for a live capture [event]; [cameraId] keys the buffer event. */
data class RealtimePhotoEvent(val photo: GridPhotoItem, val event: CaptureEvent, val cameraId: String)
