package app.camera.session

/** The photo a name was bound to in LumixStateStore.assignName: handle, its revision and card slot. */
data class IdentityKey(val handle: Long, val stamp: Long, val slot: Int)

/** A name kept by LumixStateStore: pending (waiting for its shot) until bound to an identity. */
class NameEntry(val name: String) {
    var identity: IdentityKey? = null
    var shot: Shot? = null
    var pending: Pending? = null

    /** A name reserved before its photo arrived; shot is null when the capture is not known yet. */
    class Pending(val shot: Shot?)
}
