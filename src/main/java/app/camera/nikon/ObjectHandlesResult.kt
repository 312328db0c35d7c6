package app.camera.nikon

/**
 * Outcome of the Nikon storage probe (GetStorageIDs): ObjectHandlesSuccess or ObjectHandlesFailure.
 */
sealed interface ObjectHandlesResult
