/*
 * Gallery id with optional name and forwarding hint, usable as a TransferListener.
 */
package app.camera3

data class CloudGallery(
    val galleryId: String,
    val name: String?,
    val forwardingHint: Boolean?
) : TransferListener
