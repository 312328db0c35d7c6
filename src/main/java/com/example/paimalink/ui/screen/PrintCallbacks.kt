package com.example.paimalink.ui.screen

/** Told how far a photo-booth cloud print submission has got (0..1). */
fun interface PrintCallbacks {
    fun onProgress(progress: Float)
}
