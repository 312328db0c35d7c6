/*
 * Library access, source generation, storage ids and an optional photo estimate.
 */
package app.camera2

data class CameraLibrarySnapshot(
    val capability: LibraryAccess,
    val sourceGeneration: Long,
    val storageIds: List<Int>,
    val estimatedPhotoCount: Int?,
)
