package app.camera3

/**
 * Task state holding the photo grid items ready to show.
 */
data class Loaded(val items: List<app.camera.cache.GridPhotoItem>) : TaskState
