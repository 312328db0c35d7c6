package app.camera.session

/** Cache entry for one capture, keyed by [id]. */
internal data class CacheEntry(
    val id: String,
    var ram: RamEntry? = null,
    var card: Card? = null,
    var cardShot: Shot? = null,
) {
    /**
     * ram, card and cardShot default to null and can be set later.
     */
    override fun toString(): String = "Entry(id=$id, ram=$ram, card=$card, cardShot=$cardShot)"
}
