/*
 * Holds one capture event's code and object handle, with optional card-read details.
 */
package app.camera.session

import app.camera.PhotoInfo

data class LumixCapture(
    val eventCode: Int,
    val handle: Long,
    val storedRam: PhotoInfo? = null,
    val cardEpoch: Long = 0L,
    val cardReadRetry: Boolean = false
)
