package app.camera.session

/** A capture held in camera RAM under object [handle]. */
internal data class RamEntry(
    val handle: Long,
    val shot: Shot?,
) {
    /**
     * The handle prints as a signed Long, and shot prints as null when absent.
     */
    override fun toString(): String = "Ram(handle=$handle, shot=$shot)"
}
