package app.model.gallery

/**
 * The MTP photo grid's binding: the device binding it was opened under and the storage it shows.
 */
class ProgressState(
    val connection: DevicePredicate,
    val selectedStorageId: Int,
)
