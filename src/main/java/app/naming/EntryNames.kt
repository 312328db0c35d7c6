package app.naming

import app.camera.cache.PhotoIdentity

object EntryNames {
    /** A name unique to one photo of one key: slot, handle and revision of the identity. */
    @JvmStatic
    fun forIdentity(identity: PhotoIdentity, key: String?): String =
        "${key ?: "lumix"}_%08x_%08x_%d".format(identity.storageId, identity.objectHandle, identity.objectEpoch)
}
