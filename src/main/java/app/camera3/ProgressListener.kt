package app.camera3

/** Receives the progress text of a gallery read or cache load. */
fun interface ProgressListener {
    fun onProgress(message: String)
}
