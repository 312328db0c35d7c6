package transfer

/** A screen of the cloud album (GalleryActivity): the account's galleries, or the photos of one gallery. */
sealed class CloudScreenState(val key: String) {
    object Galleries : CloudScreenState("galleries")

    data class Photos(val galleryId: String, val name: String, val forwarding: Boolean?) : CloudScreenState("photos/$galleryId")
}
