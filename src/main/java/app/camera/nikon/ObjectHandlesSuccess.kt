package app.camera.nikon

/** The storage probe (GetStorageIDs) answered OK with a readable storage ID array. */
data class ObjectHandlesSuccess(val storageIds: List<Int>) : ObjectHandlesResult
